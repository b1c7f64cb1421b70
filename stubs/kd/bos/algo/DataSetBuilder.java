/*
 * Stand-in for the report platform's DataSetBuilder: appended rows go into an H2 table whose
 * columns follow the row meta.
 */
package kd.bos.algo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

public class DataSetBuilder {
    private static int seq;
    private final RowMeta rowMeta;
    private final List<Object[]> rows = new ArrayList<>();

    DataSetBuilder(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(values);
        return this;
    }

    public DataSet build() {
        String table = DataSet.quote("builder" + (++seq));
        StringJoiner columns = new StringJoiner(", ");
        StringJoiner marks = new StringJoiner(", ");
        for (Field f : rowMeta.getFields()) {
            columns.add(DataSet.quote(f.getName()) + " " + f.getDataType().sql);
            marks.add("?");
        }
        try {
            DataSet.execute("CREATE TABLE " + table + "(" + columns + ")", List.of());
            for (Object[] row : rows) {
                DataSet.execute("INSERT INTO " + table + " VALUES(" + marks + ")", Arrays.asList(row));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return DataSet.fromSql("SELECT * FROM " + table + " ORDER BY _ROWID_", List.of());
    }
}
