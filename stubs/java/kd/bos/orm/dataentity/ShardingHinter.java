// Stand-in for the host platform: shard indexes of sharded rows; sharding is off, so no key has one.
package kd.bos.orm.dataentity;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;

public class ShardingHinter {

    public static Map<Object, Long> queryShardingIndex(DBRoute route, String tableName, List<Object> pks) {
        return Collections.emptyMap();
    }
}
