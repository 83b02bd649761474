/* Stand-in for the platform's transaction handle: nothing to commit or roll back in memory. */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
