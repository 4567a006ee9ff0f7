// Stand-in for the cloud JSON database's value listener: told either the data or the error of a read.
package allaren.a.b.x.z.c.s.b.s.c;

public interface dv {
    /** The read failed or was cancelled. */
    void a(qu error);

    /** The data at the listened-to path. */
    void b(pu snapshot);
}
