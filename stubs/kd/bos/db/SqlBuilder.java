/*
 * Stand-in for the report platform's SqlBuilder: SQL text with its parameters.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

public class SqlBuilder {
    final StringBuilder sql = new StringBuilder();
    final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String text, Object... values) {
        sql.append(text);
        Collections.addAll(params, values);
        return this;
    }

    /** prefix IN (?, ...); an empty list matches nothing. */
    public SqlBuilder appendIn(String prefix, Object[] values) {
        StringJoiner marks = new StringJoiner(",", " IN (", ") ");
        for (Object v : values) {
            marks.add("?");
        }
        return append(prefix + (values.length == 0 ? " IN (NULL) " : marks.toString()), values);
    }
}
