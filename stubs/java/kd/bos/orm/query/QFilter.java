// Stand-in for the host platform: a filter on entity properties ("=", "in", QFilter.of("key = ?", value), and, or), turned into SQL on the entity's columns.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QFilter {
    private static final Pattern EXPRESSION = Pattern.compile("\\s*(\\w+)\\s*(=|<>|!=|>=|<=|>|<)\\s*\\?\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public static QFilter of(String expression, Object... params) {
        Matcher m = EXPRESSION.matcher(expression);
        if (!m.matches() || params.length != 1) {
            throw new IllegalArgumentException("unsupported filter " + expression);
        }
        return new QFilter(m.group(1), m.group(2), params[0]);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] { "and", filter });
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] { "or", filter });
        return this;
    }

    /** The column of a property key of the type ("id" is the primary key). */
    public static String column(DynamicObjectType type, String key) {
        IDataEntityProperty property = type.getProperties().get(key);
        if (property == null) {
            throw new IllegalArgumentException("no property " + key + " in " + type.getName());
        }
        return property.getAlias();
    }

    /** The SQL condition on the type's table; the values are added to params. */
    public String toSql(DynamicObjectType type, List<Object> params) {
        StringBuilder sql = new StringBuilder("(").append(column(type, property));
        if ("in".equalsIgnoreCase(cp)) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value);
            sql.append(" IN (");
            int i = 0;
            for (Object v : values) {
                sql.append(i++ == 0 ? "?" : ",?");
                params.add(v);
            }
            sql.append(i == 0 ? "NULL)" : ")");
        } else {
            sql.append(' ').append(cp).append(" ?");
            params.add(value);
        }
        for (Object[] nest : nests) {
            sql.append(' ').append(nest[0]).append(' ').append(((QFilter) nest[1]).toSql(type, params));
        }
        return sql.append(')').toString();
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value;
    }
}
