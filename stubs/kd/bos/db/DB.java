/*
 * Stand-in for the report platform's DB: one embedded H2 database behind every route.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;

import kd.bos.algo.DataSet;

public class DB {
    private static int seq;
    private static Connection connection;

    public static Connection getConnection() throws SQLException {
        if (connection == null) {
            reset();
        }
        return connection;
    }

    /** Starts over with an empty database. */
    public static void reset() throws SQLException {
        if (connection != null) {
            connection.close();
        }
        connection = DriverManager.getConnection("jdbc:h2:mem:fa" + (++seq));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sqlBuilder) {
        return DataSet.fromSql(sqlBuilder.sql.toString(), sqlBuilder.params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return DataSet.fromSql(sql, List.of());
    }
}
