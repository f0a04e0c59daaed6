// Stand-in for the host platform: sharding metadata; sharding is off, so there is no configuration to sync.
package kd.bos.xdb.mservice;

public class ShardingMetadataService {
    private static final ShardingMetadataService INSTANCE = new ShardingMetadataService();

    public static ShardingMetadataService getInstance() {
        return INSTANCE;
    }

    public void syncPrivacyXDBConfig(String tableName, String privacyTableName) {
    }
}
