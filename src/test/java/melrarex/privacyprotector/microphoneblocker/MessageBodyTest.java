/*
 * Checks the body collectors. Kind 2, as used here, joins byte chunks in order, empty chunks
 * included. Kind 1 builds text and accepts a chunk only if it is valid UTF-8 on its own. A refused
 * chunk returns false from add() and leaves nothing behind, so the result holds only the accepted
 * chunks.
 */
package melrarex.privacyprotector.microphoneblocker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import allaren.a.b.x.z.c.s.b.s.c.BodyCollectors;

/** Job 21: message bodies gathered chunk by chunk. */
public class MessageBodyTest extends AppTest {

    @Test
    public void chunksJoinInOrderAndBadTextIsRefused() {
        BodyCollectors.Collector bytes = BodyCollectors.create((byte) 2);
        // The empty chunk is accepted and adds nothing, so the result is exactly 1 to 5.
        assertTrue(bytes.add(new byte[] {1, 2, 3}) && bytes.add(new byte[] {}) && bytes.add(new byte[] {4, 5}));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, bytes.result().bytes);

        BodyCollectors.Collector text = BodyCollectors.create((byte) 1);
        byte[] e = "é".getBytes(StandardCharsets.UTF_8);
        assertTrue(text.add("Grüße, ".getBytes(StandardCharsets.UTF_8)));
        // Half of a two-byte character is not valid UTF-8 on its own.
        assertFalse(text.add(new byte[] {e[0]}));
        // 0xff never starts a valid UTF-8 sequence.
        assertFalse(text.add(new byte[] {(byte) 0xff}));
        assertTrue(text.add("café".getBytes(StandardCharsets.UTF_8)));
        // The two refused chunks left nothing, so the accepted chunks join with no stray byte
        // between them.
        assertEquals("Grüße, café", text.result().text);
    }
}
