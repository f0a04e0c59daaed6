// Stand-in for the host platform: the type of a main entity (a bill or a base data).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;

public class MainEntityType extends EntityType {
    private final String dbRouteKey;

    public MainEntityType(String name, String alias, String dbRouteKey) {
        super(name, alias);
        this.dbRouteKey = dbRouteKey;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    /** This type and all of its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        collect(this, all);
        return all;
    }

    private static void collect(EntityType type, Map<String, EntityType> all) {
        all.put(type.getName(), type);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty && !(property instanceof DynamicLocaleProperty)) {
                collect((EntityType) ((DynamicCollectionProperty) property).getItemType(), all);
            }
        }
    }
}
