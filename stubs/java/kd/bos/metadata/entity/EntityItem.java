// Stand-in for the host platform: an entity of design metadata that has a table: its table and its key type ("long" or "text").
package kd.bos.metadata.entity;

import java.sql.Types;

import kd.bos.entity.EntityType;

public class EntityItem {
    private final String tableName;
    private final String pkType;

    EntityItem(EntityType type) {
        this.tableName = type.getAlias();
        this.pkType = type.getPrimaryKey().getDbType() == Types.VARCHAR ? "text" : "long";
    }

    public String getTableName() {
        return tableName;
    }

    public String getPkType() {
        return pkType;
    }
}
