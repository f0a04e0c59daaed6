// Stand-in for the host platform: maps a property whose value is one object of another type (the stand-in maps none).
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComplexPropertyMap {
    private final IDataEntityProperty property;
    private final DataEntityTypeMap complexPropertyTypeMap;

    public ComplexPropertyMap(IDataEntityProperty property, DataEntityTypeMap complexPropertyTypeMap) {
        this.property = property;
        this.complexPropertyTypeMap = complexPropertyTypeMap;
    }

    public IDataEntityProperty getDataEntityProperty() {
        return property;
    }

    public DataEntityTypeMap getComplexPropertyTypeMap() {
        return complexPropertyTypeMap;
    }
}
