// Stand-in for the host platform: a table of an entity type, its key, its parent relation and its columns by table group ("" is the table itself).
package kd.bos.dataentity.metadata.database;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;

public class DbMetadataTable {
    private final String name;
    private final DbMetadataColumn primaryKey;
    private final DbMetadataRelation parentRelation;
    private final List<Tuple<String, DbMetadataColumn[]>> columnsByTableGroup = new ArrayList<>();
    private DataEntityTypeMap dataEntityTypeMap;

    public DbMetadataTable(String name, DbMetadataColumn primaryKey, DbMetadataRelation parentRelation) {
        this.name = name;
        this.primaryKey = primaryKey;
        this.parentRelation = parentRelation;
    }

    public String getName() {
        return name;
    }

    public DbMetadataColumn getPrimaryKey() {
        return primaryKey;
    }

    public DbMetadataRelation getParentRelation() {
        return parentRelation;
    }

    public List<Tuple<String, DbMetadataColumn[]>> getColumnsByTableGroup() {
        return columnsByTableGroup;
    }

    public DataEntityTypeMap getDataEntityTypeMap() {
        return dataEntityTypeMap;
    }

    void setDataEntityTypeMap(DataEntityTypeMap dataEntityTypeMap) {
        this.dataEntityTypeMap = dataEntityTypeMap;
    }

    @Override
    public String toString() {
        return name;
    }
}
