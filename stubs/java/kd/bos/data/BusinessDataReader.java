// Stand-in for the host platform: reads entity objects by key or filter; the stand-in has no entity cache, so every read goes to the database.
package kd.bos.data;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataReader {

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        if (pks.length == 0) {
            return new LinkedHashMap<>();
        }
        return loadFromCache(type.getName(), null, new QFilter[] { new QFilter("id", "in", Arrays.asList(pks)) });
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        for (DynamicObject obj : ORM.load(EntityMetadataCache.getDataEntityType(entityName), filters, 0, 0)) {
            objects.put(obj.getPkValue(), obj);
        }
        return objects;
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selector) {
        List<DynamicObject> objects = ORM.load(EntityMetadataCache.getDataEntityType(entityName),
                new QFilter[] { new QFilter("id", "=", pk) }, 0, 0);
        return objects.isEmpty() ? null : objects.get(0);
    }
}
