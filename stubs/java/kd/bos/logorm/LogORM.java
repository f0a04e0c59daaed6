// Stand-in for the host platform: the log ORM; reads, inserts and updates log entities (no entries) on their tables, new keys from DB.genLongId.
package kd.bos.logorm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class LogORM {

    public static LogORM create() {
        return new LogORM();
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, int top, int start) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(ORM.load(EntityMetadataCache.getDataEntityType(entityName), filters, top, start));
        return result;
    }

    public void insert(List<DynamicObject> objects) {
        for (DynamicObject obj : objects) {
            if (obj.getPkValue() == null) {
                obj.set("id", DB.genLongId(obj.getDynamicObjectType().getAlias()));
            }
            List<IDataEntityProperty> columns = columns(obj.getDynamicObjectType());
            StringBuilder sql = new StringBuilder("insert into ").append(obj.getDynamicObjectType().getAlias()).append(" (");
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(columns.get(i).getAlias());
                marks.append(i == 0 ? "?" : ", ?");
            }
            sql.append(") values (").append(marks).append(')');
            execute(obj, sql.toString(), columns, null);
        }
    }

    public void update(List<DynamicObject> objects) {
        for (DynamicObject obj : objects) {
            DynamicObjectType type = obj.getDynamicObjectType();
            List<IDataEntityProperty> columns = columns(type);
            StringBuilder sql = new StringBuilder("update ").append(type.getAlias()).append(" set ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(columns.get(i).getAlias()).append(" = ?");
            }
            sql.append(" where ").append(type.getPrimaryKey().getAlias()).append(" = ?");
            execute(obj, sql.toString(), columns, obj.getPkValue());
        }
    }

    private static List<IDataEntityProperty> columns(DynamicObjectType type) {
        List<IDataEntityProperty> columns = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof DynamicCollectionProperty) && !property.isDbIgnore()) {
                columns.add(property);
            }
        }
        return columns;
    }

    private static void execute(DynamicObject obj, String sql, List<IDataEntityProperty> columns, Object key) {
        List<Object> params = new ArrayList<>();
        for (IDataEntityProperty property : columns) {
            Object value = obj.get(property.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof ILocaleString) {
                value = ((ILocaleString) value).getLocaleValue();
            } else if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            }
            params.add(value);
        }
        if (key != null) {
            params.add(key);
        }
        MainEntityType type = (MainEntityType) obj.getDynamicObjectType();
        DB.update(DBRoute.of(type.getDBRouteKey() == null ? "log" : type.getDBRouteKey()), sql, params.toArray());
    }
}
