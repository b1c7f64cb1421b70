/*
 * Stand-in for the report platform's QFilter: a condition on entity properties with its values as
 * parameters. The ORM turns the properties into columns; toString writes the values inline in a
 * form that QFilter.of reads back.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

public class QFilter {
    private final String expression;
    private final List<Object> parameters = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        String op = cp.trim().toLowerCase();
        if (op.endsWith("in")) {
            Collection<?> values = value instanceof Collection ? (Collection<?>) value
                    : value instanceof Object[] ? Arrays.asList((Object[]) value) : List.of(value);
            StringJoiner marks = new StringJoiner(",", property + " " + op + " (", ")");
            values.forEach(v -> marks.add("?"));
            parameters.addAll(values);
            expression = values.isEmpty() ? (op.equals("in") ? "1 = 0" : "1 = 1") : marks.toString();
        } else {
            expression = property + " " + op + " ?";
            parameters.add(value);
        }
    }

    private QFilter(String expression, List<Object> parameters) {
        this.expression = expression;
        this.parameters.addAll(parameters);
    }

    public static QFilter of(String expression, Object... parameters) {
        List<Object> list = new ArrayList<>();
        Collections.addAll(list, parameters);
        return new QFilter(expression, list);
    }

    public QFilter and(QFilter other) {
        QFilter result = new QFilter("(" + expression + ") and (" + other.expression + ")", parameters);
        result.parameters.addAll(other.parameters);
        return result;
    }

    public String expression() {
        return expression;
    }

    public List<Object> parameters() {
        return parameters;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        int p = 0;
        for (char c : expression.toCharArray()) {
            if (c == '?') {
                Object v = parameters.get(p++);
                out.append(v instanceof Number || v instanceof Boolean ? v : "'" + String.valueOf(v).replace("'", "''") + "'");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
