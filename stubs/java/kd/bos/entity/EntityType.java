// Stand-in for the host platform: an entity type with its own table; an entry's table points to its parent's key through its foreign key column.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
    private String foreignKey;

    public EntityType(String name, String alias) {
        super(name, alias);
    }

    public String getForeignKey() {
        return foreignKey;
    }

    public void setForeignKey(String foreignKey) {
        this.foreignKey = foreignKey;
    }
}
