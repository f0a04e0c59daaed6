// Stand-in for the host platform: an entity's design metadata, its database route, its root entity and the items (root, entries, sub-entries) that have tables.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class EntityMetadata {
    private final List<EntityItem> items = new ArrayList<>();
    private final String dbRouteKey;

    public EntityMetadata(MainEntityType type) {
        this.dbRouteKey = type.getDBRouteKey();
        for (EntityType entityType : type.getAllEntities().values()) {
            items.add(new EntityItem(entityType));
        }
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public EntityItem getRootEntity() {
        return items.get(0);
    }

    public List<EntityItem> getItems() {
        return items;
    }
}
