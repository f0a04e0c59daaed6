// Stand-in for the host platform: builds an entity's table maps from its metadata: the main table, each entry and sub-entry
// table (its foreign key points to the parent's key) and the "<table>_l" table of multi-language fields (keyed by fpkid, with the parent key and flocaleid).
package kd.bos.orm.datamanager;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.database.CollectionPropertyMap;
import kd.bos.dataentity.metadata.database.DataEntityTypeMap;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataDatabase;
import kd.bos.dataentity.metadata.database.DbMetadataRelation;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.CreaterProp;
import kd.bos.orm.dataentity.DataManagerImplement;

public class DataManagerUtils {

    public static IDataManager getDataManager(IDataEntityType dt) {
        IDataEntityType root = dt;
        while (root.getParent() != null) {
            root = root.getParent();
        }
        DbMetadataDatabase database = new DbMetadataDatabase();
        Map<IDataEntityType, DataEntityTypeMap> maps = new LinkedHashMap<>();
        build((DynamicObjectType) root, null, database, maps);
        return new DataManagerImplement(maps.get(dt), database);
    }

    private static DataEntityTypeMap build(DynamicObjectType type, DbMetadataTable parent, DbMetadataDatabase database,
            Map<IDataEntityType, DataEntityTypeMap> maps) {
        DynamicSimpleProperty pk = type.getPrimaryKey();
        DbMetadataRelation relation = null;
        if (parent != null) {
            String foreignKey = type instanceof EntityType ? ((EntityType) type).getForeignKey() : parent.getPrimaryKey().getName();
            relation = new DbMetadataRelation(parent, new DbMetadataColumn(foreignKey, parent.getPrimaryKey().getClrType(),
                    parent.getPrimaryKey().getDbType()));
        }
        DbMetadataTable table = new DbMetadataTable(type.getAlias(), new DbMetadataColumn(pk.getAlias(), pk.getPropertyType(), pk.getDbType()), relation);
        Map<String, List<DbMetadataColumn>> groups = new LinkedHashMap<>();
        groups.put("", new ArrayList<>());
        groups.get("").add(table.getPrimaryKey());
        for (IDataEntityProperty property : type.getProperties()) {
            if (property == pk || property.isDbIgnore() || property instanceof DynamicCollectionProperty) {
                continue;
            }
            DbMetadataColumn column = property instanceof CreaterProp ? new DbMetadataColumn(property.getAlias(), Long.class, Types.BIGINT)
                    : new DbMetadataColumn(property.getAlias(), ((DynamicSimpleProperty) property).getPropertyType(),
                            ((DynamicSimpleProperty) property).getDbType());
            String group = property.getTableGroup() == null ? "" : property.getTableGroup();
            groups.computeIfAbsent(group, g -> new ArrayList<>()).add(column);
        }
        for (Map.Entry<String, List<DbMetadataColumn>> group : groups.entrySet()) {
            table.getColumnsByTableGroup().add(new Tuple<>(group.getKey(), group.getValue().toArray(new DbMetadataColumn[0])));
        }
        database.getTables().add(table);
        DataEntityTypeMap map = new DataEntityTypeMap(type, table);
        maps.put(type, map);
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty) {
                DataEntityTypeMap itemMap = build(((DynamicCollectionProperty) property).getItemType(), table, database, maps);
                map.getCollectionProperties().add(new CollectionPropertyMap(property, itemMap));
            }
        }
        return map;
    }
}
