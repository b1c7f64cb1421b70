/*
 * Stand-in for the report platform's DBRoute: only names a route; every route is the one H2 database.
 */
package kd.bos.db;

public class DBRoute {
    private final String name;

    private DBRoute(String name) {
        this.name = name;
    }

    public static DBRoute of(String name) {
        return new DBRoute(name);
    }
}
