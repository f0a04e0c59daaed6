// Stand-in for the host platform: a transaction handle; statements run in auto-commit, so a handle only marks the scope.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean closed;

    TXHandle() {
        TX.open();
    }

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.close();
        }
    }
}
