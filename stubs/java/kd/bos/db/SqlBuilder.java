// Stand-in for the host platform: builds SQL text and its parameters piece by piece; each piece is preceded by a space.
package kd.bos.db;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String piece, Object... values) {
        sql.append(' ').append(piece);
        params.addAll(Arrays.asList(values));
        return this;
    }

    /** Appends "column IN (?,…)"; a single collection or array argument is flattened. */
    public SqlBuilder appendIn(String column, Object... values) {
        List<Object> list = new ArrayList<>();
        if (values.length == 1 && values[0] instanceof Collection) {
            list.addAll((Collection<?>) values[0]);
        } else if (values.length == 1 && values[0] != null && values[0].getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values[0]); i++) {
                list.add(Array.get(values[0], i));
            }
        } else {
            list.addAll(Arrays.asList(values));
        }
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            marks.append(i == 0 ? "?" : ",?");
        }
        sql.append(' ').append(column).append(" IN (").append(marks).append(')');
        params.addAll(list);
        return this;
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
