// Stand-in for the host platform: a data entity, its values by property key; typed getters read '1'/'0' as booleans and numeric text as numbers.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String key) {
        Object value = values.get(key);
        if (value == null && type != null && type.getProperty(key) instanceof DynamicCollectionProperty) {
            value = new DynamicObjectCollection();
            values.put(key, value);
        }
        return value;
    }

    public void set(String key, Object value) {
        values.put(key, value);
    }

    public Object getPkValue() {
        return get(type.getPrimaryKey().getName());
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(String key) {
        Object value = get(key);
        if (value == null || "".equals(value)) {
            return 0;
        }
        return value instanceof Number ? ((Number) value).intValue() : new BigDecimal(value.toString().trim()).intValue();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) get(key);
    }

    /** Values set between beginInit and endInit are loaded values; the stand-in tracks no changes either way. */
    public void beginInit() {
    }

    public void endInit() {
    }

    public DataEntityState getDataEntityState() {
        return state;
    }
}
