// Stand-in for the host platform: sharding runtime; sharding is off, so table read/write limits change nothing.
package kd.bos.db.sharding;

public class DBShardingRuntime {
    private static final DBShardingRuntime INSTANCE = new DBShardingRuntime();

    public static DBShardingRuntime get() {
        return INSTANCE;
    }

    public void setTableRWAtCurrentNode(boolean read, boolean write, String tableName) {
    }

    public void fireLimitTableRW(String tableName, boolean enable) {
    }
}
