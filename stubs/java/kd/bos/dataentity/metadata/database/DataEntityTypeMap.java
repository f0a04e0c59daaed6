// Stand-in for the host platform: how an entity type maps to its table, built from the entity metadata (see DataManagerUtils).
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityTypeMap {
    private final IDataEntityType dataEntityType;
    private final DbMetadataTable dbTable;
    private final List<ComplexPropertyMap> complexProperties = new ArrayList<>();
    private final List<CollectionPropertyMap> collectionProperties = new ArrayList<>();

    public DataEntityTypeMap(IDataEntityType dataEntityType, DbMetadataTable dbTable) {
        this.dataEntityType = dataEntityType;
        this.dbTable = dbTable;
        if (dbTable != null) {
            dbTable.setDataEntityTypeMap(this);
        }
    }

    public IDataEntityType getDataEntityType() {
        return dataEntityType;
    }

    public DbMetadataTable getDbTable() {
        return dbTable;
    }

    public List<ComplexPropertyMap> getComplexProperties() {
        return complexProperties;
    }

    public List<CollectionPropertyMap> getCollectionProperties() {
        return collectionProperties;
    }
}
