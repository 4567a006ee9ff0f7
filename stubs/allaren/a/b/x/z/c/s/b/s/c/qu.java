// Stand-in for the cloud JSON database's error: why a read could not be served (a message).
package allaren.a.b.x.z.c.s.b.s.c;

public class qu {
    public final String message;

    public qu(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
