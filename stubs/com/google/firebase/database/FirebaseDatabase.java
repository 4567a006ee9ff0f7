// Stand-in for the Firebase Realtime Database client: a small working replacement that serves a local JSON
// document, the file named by the system property "cloud.json.file". A read walks the path from
// the root and hands the node (JSON null where the path is missing) to the listener, posted to the
// main thread like the real client. No property, an unreadable file or bad JSON: an error instead.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseDatabase {
    public static final String FILE_PROPERTY = "cloud.json.file";

    private static final Gson GSON = new Gson();
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    /** The database instance. */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    /** The reference to the root of the document. */
    public DatabaseReference getReference() {
        return new DatabaseReference(Collections.<String>emptyList());
    }

    /** A path in the document. */
    public static class DatabaseReference {
        private final List<String> path;

        DatabaseReference(List<String> path) {
            this.path = path;
        }

        /** The reference to a child path; the path is split on '/', empty parts are skipped. */
        public DatabaseReference child(String childPath) {
            List<String> child = new ArrayList<>(path);
            // No key is checked here, while the real client throws on '.', '#', '$', '[' or ']' in
            // a path.
            for (String part : childPath.split("/")) {
                if (!part.isEmpty()) {
                    child.add(part);
                }
            }
            return new DatabaseReference(child);
        }

        /** Reads the value at this path once and tells the listener, posted to the main thread. */
        public void addListenerForSingleValueEvent(final ValueEventListener listener) {
            JsonElement node = null;
            String error = null;
            try {
                // The file is read again, on the calling thread, at every call; the real client
                // does not block the caller.
                node = walk(readDocument());
            } catch (IOException e) {
                error = e.getMessage();
            }
            final DataSnapshot snapshot = node == null ? null : new DataSnapshot(node);
            final DatabaseError failure = error == null ? null : new DatabaseError(error);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (failure != null) {
                        listener.onCancelled(failure);
                    } else {
                        listener.onDataChange(snapshot);
                    }
                }
            });
        }

        private JsonElement walk(JsonElement node) {
            for (String part : path) {
                // Only objects are walked; the real client stores arrays as objects keyed "0", "1"
                // and so on, so a part such as "0" reaches an array element there but gives JSON
                // null here.
                if (node.isJsonObject() && node.getAsJsonObject().has(part)) {
                    node = node.getAsJsonObject().get(part);
                } else {
                    return JsonNull.INSTANCE;
                }
            }
            return node;
        }
    }

    /** Parses the whole file strictly: an empty file, malformed JSON or trailing text is an error. */
    private static JsonElement readDocument() throws IOException {
        String file = System.getProperty(FILE_PROPERTY);
        if (file == null) {
            throw new IOException("System property " + FILE_PROPERTY + " is not set");
        }
        try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            JsonReader json = new JsonReader(reader);
            JsonElement root = GSON.getAdapter(JsonElement.class).read(json);
            if (json.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonParseException("Text after the JSON document");
            }
            return root;
        } catch (JsonParseException | MalformedJsonException | EOFException e) {
            throw new IOException("Bad JSON in " + file + ": " + e.getMessage(), e);
        } catch (IOException | InvalidPathException e) {
            throw new IOException("Cannot read " + file + ": " + e, e);
        }
    }
}
