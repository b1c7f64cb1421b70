/*
 * Stand-in for the report platform's ORM query service. Entity metadata comes from the shipped
 * schema's tables: entity x is table t_x, and an entry table's comment names "entity.entry" (its
 * fid holds the header id); field x is column fx unless the column comment gives "name",
 * "name>target" or ">target", where target is the entity a reference points to. Property paths
 * become left joins, "ref.id" is the reference column itself, and filter values stay parameters.
 */
package kd.bos.servicehelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Builds one SQL statement per call against table T_ plus the upper-cased entity, aliased h, and
 * hands it with the filter parameters to DataSet.fromSql; query then copies each row into a
 * DynamicObject keyed by the select aliases. Every select item, filter expression and ordering is
 * rewritten through one Query, which reads column remarks and entry tables from INFORMATION_SCHEMA
 * and appends one LEFT JOIN per distinct path prefix, reusing it for later paths. A star expands
 * to main-table columns only, unknown properties throw IllegalArgumentException, and SQL failures
 * become IllegalStateException.
 */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBys) {
        Query q = new Query(entity);
        StringJoiner items = new StringJoiner(", ");
        for (String item : DataSet.splitFields(selectFields)) {
            if ("*".equals(item.trim())) {
                q.fields("T_" + entity.toUpperCase()).forEach((name, field) -> items.add("h." + field[0] + " AS \"" + name + "\""));
                continue;
            }
            String[] a = DataSet.splitAlias(item);
            items.add(DataSet.rewrite(a[0], q::resolve) + " AS \"" + a[1] + "\"");
        }
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        List<Object> params = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                where.add("(" + DataSet.rewrite(f.expression(), q::resolve) + ")");
                params.addAll(f.parameters());
            }
        }
        String order = orderBys == null || orderBys.isBlank() ? "" : " ORDER BY " + DataSet.rewrite(orderBys, q::resolve);
        return DataSet.fromSql("SELECT " + items + " FROM T_" + entity.toUpperCase() + " h" + q.joins + where + order, params);
    }

    /** The rows of queryDataSet as objects named by their aliases. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DataSet ds = queryDataSet(null, entity, selectFields, filters, null);
        String[] names = ds.getRowMeta().getFieldNames();
        DynamicObjectCollection objects = new DynamicObjectCollection();
        for (Row row : ds) {
            DynamicObject o = new DynamicObject();
            for (int i = 0; i < names.length; i++) {
                o.set(names[i], row.get(i));
            }
            objects.add(o);
        }
        return objects;
    }

    private static class Query {
        private final String entity;
        private final StringBuilder joins = new StringBuilder();
        private final Map<String, String> aliases = new LinkedHashMap<>();

        Query(String entity) {
            this.entity = entity;
        }

        /** Field name to {column, target entity or null} of one table. */
        Map<String, String[]> fields(String table) {
            Map<String, String[]> fields = new LinkedHashMap<>();
            try (PreparedStatement ps = DB.getConnection().prepareStatement("SELECT COLUMN_NAME, REMARKS FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
                ps.setString(1, table);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        String column = rs.getString(1);
                        String remark = rs.getString(2) == null ? "" : rs.getString(2);
                        String[] parts = (remark + " ").split(">");
                        String name = parts[0].isBlank() ? column.toLowerCase().substring(1) : parts[0].trim();
                        fields.put(name, new String[]{column, parts.length > 1 ? parts[1].trim() : null});
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            return fields;
        }

        private String entryTable(String owner) throws SQLException {
            try (PreparedStatement ps = DB.getConnection().prepareStatement("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE REMARKS = ?")) {
                ps.setString(1, owner);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getString(1) : null;
                }
            }
        }

        private String join(String path, String table, String on) {
            return aliases.computeIfAbsent(path, p -> {
                String alias = "j" + (aliases.size() + 1);
                joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(alias).append(".FID = ").append(on);
                return alias;
            });
        }

        /** A property path as a column of the main table or of a joined one. */
        String resolve(String path) {
            String p = path.toLowerCase();
            p = p.startsWith(entity + ".") ? p.substring(entity.length() + 1) : p;
            String[] segments = p.split("\\.");
            String alias = "h";
            String table = "T_" + entity.toUpperCase();
            String owner = entity;
            try {
                for (int i = 0; i < segments.length; i++) {
                    String entry = entryTable(owner + "." + segments[i]);
                    if (entry != null && i < segments.length - 1) {
                        owner = owner + "." + segments[i];
                        alias = join(String.join(".", List.of(segments).subList(0, i + 1)), entry, alias + ".FID");
                        table = entry;
                        continue;
                    }
                    String[] field = fields(table).get(segments[i]);
                    if (field == null) {
                        throw new IllegalArgumentException("unknown property " + path + " of " + entity);
                    }
                    String column = alias + "." + field[0];
                    if (i == segments.length - 1 || i == segments.length - 2 && "id".equals(segments[i + 1])) {
                        return column;
                    }
                    if (field[1] == null) {
                        throw new IllegalArgumentException(segments[i] + " of " + path + " is no reference");
                    }
                    owner = field[1];
                    table = "T_" + owner.toUpperCase();
                    alias = join(String.join(".", List.of(segments).subList(0, i + 1)), table, column);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            throw new IllegalArgumentException("unknown property " + path);
        }
    }
}
