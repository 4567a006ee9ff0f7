/*
 * Maps each notification priority to two integers, read by getAboveAnd24 and getBelow24. From MAX
 * down to MIN, the first runs from 5 to 1 and the second from 2 to -2.
 */
package melrarex.privacyprotector.microphoneblocker.utility.object;

public class Notification {
    public enum Priority {
        MAX(5, 2),
        HIGH(4, 1),
        DEFAULT(3, 0),
        LOW(2, -1),
        MIN(1, -2);

        public final int higher24, lower24;

        Priority(int above24, int below24) {
            this.higher24 = above24;
            this.lower24 = below24;
        }

        public int getAboveAnd24() {
            return higher24;
        }

        public int getBelow24() {
            return lower24;
        }
    }
}
