// Stand-in for the host platform: a sharding hint for the statements of a scope; sharding is off, so it routes nothing.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

    public static ShardingHintContext createAndSet(String tableName, HintCondition... conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
