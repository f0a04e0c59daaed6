// Stand-in for the host platform: the privacy data store service that the privacy module provides; the host calls it when it saves and deletes.
package kd.bos.db.privacy;

import java.util.List;
import java.util.Map;

import kd.bos.db.DBRoute;

public interface IPrivacyDataStoreService {

    void savePrivacyData(DBRoute dbRoute, Object table, List<Object> shardingIds, Map<String, Object> initValues);

    void savePrivacyData(DBRoute dbRoute, Object table, String shardingTableName, String shardingFieldName,
            List<Object> shardingIds, Map<String, Object> initValues);

    void deletePrivacyData(DBRoute dbRoute, Object obj, Object[] rootOids);
}
