// Stand-in for the host platform: one row of a DataSet, read by column index or, ignoring case, by column name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.List;

public class Row {
    private final List<String> columns;
    private final Object[] values;

    public Row(List<String> columns, Object[] values) {
        this.columns = columns;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String column) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).equalsIgnoreCase(column)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("no column " + column + " in " + columns);
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : String.valueOf(v);
    }

    public Long getLong(String column) {
        Object v = get(column);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    public Integer getInteger(String column) {
        Object v = get(column);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        return v instanceof Number ? ((Number) v).intValue() : new BigDecimal(v.toString().trim()).intValue();
    }
}
