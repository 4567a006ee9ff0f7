// Stand-in for the cloud JSON database's snapshot: one JSON node, its children and its value
// mapped onto a class.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private static final Gson GSON = new Gson();

    private final JsonElement node;

    public DataSnapshot(JsonElement node) {
        this.node = node == null ? JsonNull.INSTANCE : node;
    }

    /** The children in document order: an object's members or an array's elements; none for anything else. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node.isJsonObject()) {
            // Members come in file order here, while the real client returns children sorted by
            // key.
            for (Map.Entry<String, JsonElement> entry : node.getAsJsonObject().entrySet()) {
                children.add(new DataSnapshot(entry.getValue()));
            }
        } else if (node.isJsonArray()) {
            for (JsonElement element : node.getAsJsonArray()) {
                children.add(new DataSnapshot(element));
            }
        }
        return children;
    }

    /** The node mapped onto a new T (public fields by name); null for JSON null. */
    public <T> T getValue(Class<T> type) {
        return GSON.fromJson(node, type);
    }
}
