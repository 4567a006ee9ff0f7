/*
 * Holds one message body in exactly one of two fields: the constructor used decides which field is
 * set, and the other stays null.
 */
package allaren.a.b.x.z.c.s.b.s.c;

/**
 * One collected message body: the bytes of a byte message or the text of a text message.
 */
public class MessageData {
    public final byte[] bytes;
    public final String text;

    public MessageData(byte[] bytes) {
        this.bytes = bytes;
        this.text = null;
    }

    public MessageData(String text) {
        this.bytes = null;
        this.text = text;
    }
}
