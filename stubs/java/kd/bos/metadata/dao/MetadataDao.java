// Stand-in for the host platform: design metadata; in the stand-in an entity's id is its number, and its runtime metadata comes from the same metadata/<number>.json.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.getDataEntityType(number).getName();
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(EntityMetadataCache.getDataEntityType(id));
    }
}
