/*
 * Stand-in for the report platform's Row: one row of a data set, read by column name.
 */
package kd.bos.algo;

import java.sql.Date;
import java.time.LocalDate;

public class Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String name) {
        String[] names = rowMeta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return values[i];
            }
        }
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return values[i];
            }
        }
        throw new IllegalArgumentException("unknown field " + name);
    }

    public Object get(int index) {
        return values[index];
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : ((Number) v).longValue();
    }

    public Boolean getBoolean(String name) {
        return (Boolean) get(name);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public java.util.Date getDate(String name) {
        Object v = get(name);
        return v instanceof LocalDate ? Date.valueOf((LocalDate) v) : (java.util.Date) v;
    }
}
