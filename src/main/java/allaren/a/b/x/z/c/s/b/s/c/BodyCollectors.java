/*
 * Gathers a message body that arrives as successive byte chunks and turns it into a MessageData,
 * either as one joined byte array or as UTF-8 text. create picks the collector from a type byte.
 * Callers feed each chunk to add and then call result to get the assembled body. add returns false
 * only in the text collector, when a chunk is not valid UTF-8.
 */
package allaren.a.b.x.z.c.s.b.s.c;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.List;

public class BodyCollectors {
    /**
     * Type 2 selects raw byte collection; every other value, including 0 and negatives, selects
     * text.
     */
    public static Collector create(byte dataType) {
        return dataType == 2 ? new ByteChunkCollector() : new TextCollector();
    }

    /**
     * Keeps references to the chunks plus a running byte total, so result can allocate the joined
     * array once at its exact size.
     */
    public static class ByteChunkCollector implements Collector {
        public int size = 0;
        public List<byte[]> chunks = new ArrayList<>();

        @Override
        public boolean add(byte[] bytes) {
            this.chunks.add(bytes);
            this.size += bytes.length;
            return true;
        }

        @Override
        public MessageData result() {
            // The array is sized from the running total. For example, chunks of 3 and 2 bytes give
            // a 5-byte array, filled at offsets 0 and then 3.
            byte[] bytes = new byte[this.size];
            int from = 0;
            for (int i = 0; i < this.chunks.size(); i++) {
                byte[] chunk = this.chunks.get(i);
                System.arraycopy(chunk, 0, bytes, from, chunk.length);
                from += chunk.length;
            }
            return new MessageData(bytes);
        }
    }

    public static class TextCollector implements Collector {
        /**
         * Each thread gets its own decoder because a CharsetDecoder keeps internal state while
         * decoding; REPORT makes bad input throw instead of being silently replaced.
         */
        public static ThreadLocal<CharsetDecoder> decoders = new ThreadLocal<CharsetDecoder>() {
            @Override
            public CharsetDecoder initialValue() {
                CharsetDecoder charsetDecoder = Charset.forName("UTF8").newDecoder();
                charsetDecoder.onMalformedInput(CodingErrorAction.REPORT);
                charsetDecoder.onUnmappableCharacter(CodingErrorAction.REPORT);
                return charsetDecoder;
            }
        };

        static {
            new ThreadLocal<CharsetEncoder>() {
                @Override
                public CharsetEncoder initialValue() {
                    CharsetEncoder charsetEncoder = Charset.forName("UTF8").newEncoder();
                    charsetEncoder.onMalformedInput(CodingErrorAction.REPORT);
                    charsetEncoder.onUnmappableCharacter(CodingErrorAction.REPORT);
                    return charsetEncoder;
                }
            };
        }

        public ByteBuffer buffer;
        public StringBuilder text = new StringBuilder();

        @Override
        public boolean add(byte[] bytes) {
            String decoded = decode(bytes);
            // A failed chunk is not appended and the caller is told so; text decoded from earlier
            // chunks is kept.
            if (decoded == null) {
                return false;
            }
            this.text.append(decoded);
            return true;
        }

        @Override
        public MessageData result() {
            if (this.buffer != null) {
                return null;
            }
            return new MessageData(this.text.toString());
        }

        /**
         * Each chunk is decoded on its own, so a multi-byte character split across two chunks
         * fails here and yields null.
         */
        public final String decode(byte[] bytes) {
            try {
                return decoders.get().decode(ByteBuffer.wrap(bytes)).toString();
            } catch (CharacterCodingException e) {
                return null;
            }
        }
    }

    public interface Collector {
        boolean add(byte[] bytes);

        MessageData result();
    }
}
