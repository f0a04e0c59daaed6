// Stand-in for the host platform: the mini ORM; it reads entity data with plain SQL on the entity's tables, translating property keys to columns through the metadata.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.LocaleTextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.WithEntityEntryDistinctable;

public class ORM {
    private static final ORM INSTANCE = new ORM();

    public static ORM create() {
        return INSTANCE;
    }

    public MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    /** The selected properties of the entity's rows, in the order selected; top below 0 reads all. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top, WithEntityEntryDistinctable distinctable) {
        MainEntityType type = getDataEntityType(entityName);
        StringBuilder sql = new StringBuilder("select ");
        String[] keys = selectFields.split(",");
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i].trim();
            sql.append(i == 0 ? "" : ", ").append(QFilter.column(type, key)).append(" AS \"").append(key).append('"');
        }
        List<Object> params = new ArrayList<>();
        sql.append(" from ").append(type.getAlias()).append(where(type, filters, params));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] order = orderBy.trim().split("\\s+");
            sql.append(" order by ").append(QFilter.column(type, order[0])).append(order.length > 1 ? " " + order[1] : "");
        }
        if (top >= 0) {
            sql.append(" limit ").append(top);
        }
        return DB.queryDataSet(algoKey, route(type), sql.toString(), params.toArray());
    }

    private static DBRoute route(DynamicObjectType type) {
        while (type.getParent() != null) {
            type = (DynamicObjectType) type.getParent();
        }
        String key = type instanceof MainEntityType ? ((MainEntityType) type).getDBRouteKey() : null;
        return DBRoute.of(key == null ? "sys" : key);
    }

    private static String where(DynamicObjectType type, QFilter[] filters, List<Object> params) {
        StringBuilder where = new StringBuilder();
        for (int i = 0; filters != null && i < filters.length; i++) {
            where.append(i == 0 ? " where " : " and ").append(filters[i].toSql(type, params));
        }
        return where.toString();
    }

    /** Loads the entity's objects, with their entries, that pass the filters; top 0 or less reads all. */
    public static List<DynamicObject> load(MainEntityType type, QFilter[] filters, int top, int start) {
        List<Object> params = new ArrayList<>();
        String condition = where(type, filters, params);
        if (top > 0) {
            condition += " limit " + top + " offset " + start;
        }
        return new ArrayList<>(load(type, null, condition, params).values());
    }

    /** Rows of a type's table by condition, keyed by primary key; foreignKey, when set, is also read into the map "parents". */
    private static Map<Object, DynamicObject> load(EntityType type, Map<Object, List<DynamicObject>> parents, String condition,
            List<Object> params) {
        List<IDataEntityProperty> stored = new ArrayList<>();
        StringBuilder sql = new StringBuilder("select ");
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof DynamicCollectionProperty) && !property.isDbIgnore()) {
                sql.append(stored.isEmpty() ? "" : ", ").append(property.getAlias());
                stored.add(property);
            }
        }
        if (parents != null) {
            sql.append(", ").append(type.getForeignKey());
        }
        sql.append(" from ").append(type.getAlias()).append(condition);
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        try (DataSet ds = DB.queryDataSet("ORM.load", route(type), sql.toString(), params.toArray())) {
            while (ds.hasNext()) {
                Row row = ds.next();
                DynamicObject obj = new DynamicObject(type);
                for (int i = 0; i < stored.size(); i++) {
                    obj.set(stored.get(i).getName(), toValue(stored.get(i), row.get(i)));
                }
                objects.put(obj.getPkValue(), obj);
                if (parents != null) {
                    parents.computeIfAbsent(row.get(stored.size()), k -> new ArrayList<>()).add(obj);
                }
            }
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty && !(property instanceof DynamicLocaleProperty) && !objects.isEmpty()) {
                EntityType entryType = (EntityType) ((DynamicCollectionProperty) property).getItemType();
                Map<Object, List<DynamicObject>> rowsByParent = new HashMap<>();
                List<Object> ids = new ArrayList<>(objects.keySet());
                StringBuilder in = new StringBuilder(" where ").append(entryType.getForeignKey()).append(" IN (");
                for (int i = 0; i < ids.size(); i++) {
                    in.append(i == 0 ? "?" : ",?");
                }
                load(entryType, rowsByParent, in.append(')').toString(), ids);
                for (Map.Entry<Object, DynamicObject> parent : objects.entrySet()) {
                    List<DynamicObject> rows = rowsByParent.get(parent.getKey());
                    if (rows != null) {
                        parent.getValue().getDynamicObjectCollection(property.getName()).addAll(rows);
                    }
                }
            }
        }
        return objects;
    }

    private static Object toValue(IDataEntityProperty property, Object columnValue) {
        if (property instanceof CreaterProp && columnValue != null) {
            DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
            user.set("id", columnValue);
            return user;
        }
        if (property instanceof LocaleTextProp && columnValue != null) {
            return new LocaleString(columnValue.toString());
        }
        return columnValue;
    }
}
