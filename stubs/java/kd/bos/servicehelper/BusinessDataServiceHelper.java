// Stand-in for the host platform: loads entity objects with their entries; the stand-in loads every property, a superset of those selected.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.load(EntityMetadataCache.getDataEntityType(entityName), filters, 0, 0).toArray(new DynamicObject[0]);
    }
}
