package kd.bos.db;

/**
 * Stand-in for the host platform: the database route of a statement (one store here).
 */
public class DBRoute {

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
