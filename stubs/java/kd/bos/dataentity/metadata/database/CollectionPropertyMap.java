// Stand-in for the host platform: maps a collection property (an entry, the per-locale rows) to its item type's map.
package kd.bos.dataentity.metadata.database;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class CollectionPropertyMap {
    private final IDataEntityProperty property;
    private final DataEntityTypeMap itemTypeMap;

    public CollectionPropertyMap(IDataEntityProperty property, DataEntityTypeMap itemTypeMap) {
        this.property = property;
        this.itemTypeMap = itemTypeMap;
    }

    public IDataEntityProperty getDataEntityProperty() {
        return property;
    }

    public DataEntityTypeMap getCollectionItemPropertyTypeMap() {
        return itemTypeMap;
    }
}
