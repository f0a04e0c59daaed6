// Stand-in for the host platform: the cache of primary keys by filter; the stand-in keeps none, so every lookup misses and the caller queries.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DataEntityCacheManager {

    public DataEntityCacheManager(DynamicObjectType type) {
    }

    public Object[] getCachePks(QFilter[] filters) {
        return null;
    }

    public void putCachePks(QFilter[] filters, Object[] pks) {
    }
}
