/*
 * Stand-in for the report platform's DataType: the SQL type of a column on the H2 database.
 */
package kd.bos.algo;

public class DataType {
    public static final DataType LongType = new DataType("BIGINT");
    public static final DataType StringType = new DataType("VARCHAR");
    public static final DataType BooleanType = new DataType("BOOLEAN");

    final String sql;

    public DataType(String sql) {
        this.sql = sql;
    }
}
