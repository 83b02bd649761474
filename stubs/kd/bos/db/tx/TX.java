/* Stand-in for the platform's transactions: single user, in memory, so a handle does nothing. */
package kd.bos.db.tx;

public class TX {
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
