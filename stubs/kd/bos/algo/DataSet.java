/*
 * Stand-in for the report platform's Algo DataSet. Every operation composes SQL, runs it on the
 * embedded H2 database of kd.bos.db.DB and keeps the result in a table of its own; the expressions
 * the reports write are handed to H2 with the least rewriting, and an unknown field fails loudly.
 */
package kd.bos.algo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.db.DB;

public class DataSet implements Iterable<Row>, Iterator<Row> {
    private static final Set<String> WORDS = Set.of("case", "when", "then", "else", "end", "and", "or", "not", "in",
            "is", "null", "like", "as", "true", "false", "decimal", "asc", "desc");
    private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|\\d+(?:\\.\\d+)?[Ll]?|[A-Za-z_][\\w.]*|.", Pattern.DOTALL);
    private static final Pattern ALIAS = Pattern.compile("(?is)(.*?\\S)\\s+(?:as\\s+)?([A-Za-z_][\\w.]*)");
    private static int seq;

    final String table;
    private final RowMeta rowMeta;
    private Iterator<Row> cursor;

    DataSet(String table, RowMeta rowMeta) {
        this.table = table;
        this.rowMeta = rowMeta;
    }

    /** Runs a query and keeps its rows as a new data set; upper-case labels of raw SQL come back in lower case. */
    public static DataSet fromSql(String sql, List<?> params) {
        String table = "ds" + (++seq);
        try {
            Connection connection = DB.getConnection();
            List<Field> fields = new ArrayList<>();
            StringJoiner columns = new StringJoiner(",");
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                ResultSetMetaData md = ps.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String name = md.getColumnLabel(i);
                    name = name.equals(name.toUpperCase()) ? name.toLowerCase() : name;
                    fields.add(new Field(name, new DataType(md.getColumnTypeName(i))));
                    columns.add(quote(name));
                }
            }
            execute("CREATE TABLE " + quote(table) + "(" + columns + ") AS " + sql, params);
            return new DataSet(table, new RowMeta(fields.toArray(new Field[0])));
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    static void execute(String sql, List<?> params) throws SQLException {
        try (PreparedStatement ps = DB.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ps.execute();
        }
    }

    static String quote(String name) {
        return '"' + name + '"';
    }

    /** Splits "expression alias" or "expression as alias"; a lone field is its own alias. */
    public static String[] splitAlias(String item) {
        Matcher m = ALIAS.matcher(item.trim());
        return m.matches() ? new String[]{m.group(1), m.group(2)} : new String[]{item.trim(), item.trim()};
    }

    /** Splits a field list on the commas that are not inside parentheses. */
    public static List<String> splitFields(String fields) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < fields.length(); i++) {
            char c = fields.charAt(i);
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            if (c == ',' && depth == 0) {
                items.add(fields.substring(start, i));
                start = i + 1;
            }
        }
        items.add(fields.substring(start));
        items.removeIf(s -> s.isBlank());
        return items;
    }

    /** Rewrites an expression: field names through ident, 0L to 0, Long to BIGINT; the rest stays. */
    public static String rewrite(String expr, Function<String, String> ident) {
        StringBuilder out = new StringBuilder();
        Matcher m = TOKEN.matcher(expr);
        while (m.find()) {
            String t = m.group();
            char c = t.charAt(0);
            if (Character.isLetter(c) || c == '_') {
                String lower = t.toLowerCase();
                boolean call = expr.substring(m.end()).trim().startsWith("(");
                out.append(call || WORDS.contains(lower) ? t : "long".equals(lower) ? "BIGINT" : ident.apply(t));
            } else {
                out.append(Character.isDigit(c) ? t.replaceAll("[Ll]$", "") : t);
            }
        }
        return out.toString();
    }

    String column(String name) {
        for (String n : rowMeta.getFieldNames()) {
            if (n.equals(name)) {
                return n;
            }
        }
        for (String n : rowMeta.getFieldNames()) {
            if (n.equalsIgnoreCase(name)) {
                return n;
            }
        }
        return null;
    }

    private String expr(String expr) {
        return rewrite(expr, id -> {
            String c = column(id);
            if (c == null) {
                throw new IllegalArgumentException("unknown field " + id + " in " + String.join(",", rowMeta.getFieldNames()));
            }
            return quote(c);
        });
    }

    private DataSet from(String what, String rest) {
        return fromSql("SELECT " + what + " FROM " + quote(table) + " " + quote(table) + rest, List.of());
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public DataSet select(String fields) {
        return select(splitFields(fields).toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        StringJoiner s = new StringJoiner(", ");
        for (String f : fields) {
            String[] a = splitAlias(f);
            s.add(expr(a[0]) + " AS " + quote(a[1]));
        }
        return from(s.toString(), "");
    }

    public DataSet filter(String expr) {
        return from("*", " WHERE " + expr(expr));
    }

    public DataSet addField(String expr, String alias) {
        return from(quote(table) + ".*, " + expr(expr) + " AS " + quote(alias), "");
    }

    public DataSet addNullField(String name) {
        return addField("null", name);
    }

    public DataSet removeFields(String[] names) {
        List<String> keep = new ArrayList<>(List.of(rowMeta.getFieldNames()));
        for (String n : names) {
            keep.remove(column(n));
        }
        return select(keep.toArray(new String[0]));
    }

    /** Keeps every row of both sets, matched by column position. */
    public DataSet union(DataSet other) {
        return fromSql("SELECT * FROM " + quote(table) + " UNION ALL SELECT * FROM " + quote(other.table), List.of());
    }

    public DataSet orderBy(String[] fields) {
        StringJoiner s = new StringJoiner(", ");
        for (String f : fields) {
            s.add(expr(f));
        }
        return from("*", " ORDER BY " + s);
    }

    public DataSet distinct() {
        return from("DISTINCT *", "");
    }

    /**
     * Here copy only shares the table with a fresh cursor, and no operation in this stub uses a
     * data set up; Algo data sets are read once, which is why callers copy before each reuse.
     */
    public DataSet copy() {
        return new DataSet(table, rowMeta);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(fields);
    }

    public JoinDataSet join(DataSet right) {
        return join(right, JoinType.INNER);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return join(right, JoinType.LEFT);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(right, type);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return rows().hasNext();
    }

    @Override
    public Row next() {
        return rows().next();
    }

    /** Drops the data set's table. */
    public void close() {
        try {
            execute("DROP TABLE IF EXISTS " + quote(table), List.of());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private Iterator<Row> rows() {
        if (cursor == null) {
            List<Row> rows = new ArrayList<>();
            try (PreparedStatement ps = DB.getConnection().prepareStatement("SELECT * FROM " + quote(table) + " ORDER BY _ROWID_");
                 ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] values = new Object[rowMeta.getFields().length];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = rs.getObject(i + 1);
                    }
                    rows.add(new Row(rowMeta, values));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            cursor = rows.iterator();
        }
        return cursor;
    }

    /** groupBy(...).sum(...).finish(): the group fields, then one sum a call. */
    public class GroupbyDataSet {
        private final StringJoiner groups = new StringJoiner(", ");
        private final StringJoiner items = new StringJoiner(", ");

        GroupbyDataSet(String[] fields) {
            for (String f : fields) {
                groups.add(expr(f));
                items.add(expr(f));
            }
        }

        public GroupbyDataSet sum(String field) {
            return sum(field, field);
        }

        /** The sum of a constant null is null: H2 takes no SUM(NULL). */
        public GroupbyDataSet sum(String expr, String alias) {
            items.add(("null".equalsIgnoreCase(expr.trim()) ? "NULL" : "SUM(" + expr(expr) + ")") + " AS " + quote(alias));
            return this;
        }

        public DataSet finish() {
            return from(items.toString(), groups.length() == 0 ? "" : " GROUP BY " + groups);
        }
    }

    /** join(...).on(...).select(...).finish(): a field is taken from its own side first, then from the other. */
    public class JoinDataSet {
        private final DataSet right;
        private final JoinType type;
        private final StringJoiner on = new StringJoiner(" AND ");
        private final StringJoiner items = new StringJoiner(", ");

        JoinDataSet(DataSet right, JoinType type) {
            this.right = right;
            this.type = type;
        }

        private String side(String expr, DataSet first, DataSet second) {
            return rewrite(expr, id -> {
                DataSet ds = first.column(id) != null ? first : second;
                if (ds.column(id) == null) {
                    throw new IllegalArgumentException("unknown field " + id + " in join");
                }
                return (ds == right ? "r." : "l.") + quote(ds.column(id));
            });
        }

        public JoinDataSet on(String leftField, String rightField) {
            on.add(side(leftField, DataSet.this, DataSet.this) + " = " + side(rightField, right, right));
            return this;
        }

        /** Fields of either side. */
        public JoinDataSet select(String[] fields) {
            return add(fields, DataSet.this, right, true);
        }

        /** A plain field comes from its own side; an expression may read both sides. */
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            return add(leftFields, DataSet.this, right, false).add(rightFields, right, DataSet.this, false);
        }

        private JoinDataSet add(String[] fields, DataSet first, DataSet second, boolean either) {
            for (String f : fields) {
                String[] a = splitAlias(f);
                items.add(side(a[0], first, either || !a[0].matches("[\\w.]+") ? second : first) + " AS " + quote(a[1]));
            }
            return this;
        }

        /** H2 has no full join: it is the left join plus the right rows that matched nothing. */
        public DataSet finish() {
            String l = quote(table) + " l";
            String r = quote(right.table) + " r";
            String sql = "SELECT " + items + " FROM " + l + (type == JoinType.INNER ? " JOIN " : " LEFT JOIN ") + r + " ON " + on;
            if (type == JoinType.FULL) {
                sql += " UNION ALL SELECT " + items + " FROM " + r + " LEFT JOIN " + l + " ON " + on + " WHERE l._ROWID_ IS NULL";
            }
            return fromSql(sql, List.of());
        }
    }
}
