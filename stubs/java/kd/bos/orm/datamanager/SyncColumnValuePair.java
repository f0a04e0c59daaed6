// Stand-in for the host platform: a column, its value and the data entity the value comes from.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IColumnValuePair;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;

public class SyncColumnValuePair implements IColumnValuePair {
    private final DbMetadataColumn column;
    private final Object value;
    private final DynamicObject dataEntity;

    public SyncColumnValuePair(DbMetadataColumn column, Object value, DynamicObject dataEntity) {
        this.column = column;
        this.value = value;
        this.dataEntity = dataEntity;
    }

    public DbMetadataColumn getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
