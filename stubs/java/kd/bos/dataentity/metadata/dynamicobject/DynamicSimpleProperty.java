// Stand-in for the host platform: a property stored in one column, with the column's JDBC type and the value's class.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicSimpleProperty extends DynamicProperty implements ISimpleProperty {
    private final int dbType;
    private final Class<?> propertyType;

    public DynamicSimpleProperty(String name, String alias, int dbType, Class<?> propertyType) {
        super(name, alias);
        this.dbType = dbType;
        this.propertyType = propertyType;
    }

    public int getDbType() {
        return dbType;
    }

    public Class<?> getPropertyType() {
        return propertyType;
    }
}
