// Stand-in for the host platform: transaction scopes per thread; statements run in auto-commit, inTX() is true while a handle is open, and commit listeners run when the outermost handle closes.
package kd.bos.db.tx;

import java.util.ArrayList;
import java.util.List;

public class TX {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);
    private static final ThreadLocal<Boolean> ROLLBACK = ThreadLocal.withInitial(() -> false);
    private static final ThreadLocal<List<CommitListener>> LISTENERS = ThreadLocal.withInitial(ArrayList::new);

    public static TXHandle required() {
        return new TXHandle();
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }

    public static TXHandle notSupported() {
        return new TXHandle();
    }

    public static boolean inTX() {
        return DEPTH.get() > 0;
    }

    public static void addCommitListener(CommitListener listener) {
        LISTENERS.get().add(listener);
    }

    static void open() {
        DEPTH.set(DEPTH.get() + 1);
    }

    static void markRollback() {
        ROLLBACK.set(true);
    }

    static void close() {
        DEPTH.set(DEPTH.get() - 1);
        if (DEPTH.get() == 0) {
            boolean rollbacked = ROLLBACK.get();
            List<CommitListener> listeners = new ArrayList<>(LISTENERS.get());
            LISTENERS.get().clear();
            ROLLBACK.set(false);
            for (CommitListener listener : listeners) {
                listener.onEnded(rollbacked);
            }
        }
    }
}
