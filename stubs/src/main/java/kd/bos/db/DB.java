/*
 * Stand-in for the platform's database access. The system property "db.<route>.url" (for the meta
 * route, db.meta.url) gives the JDBC URL of the route's database.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public class DB {

    /**
     * Runs the builder's statement with its parameters; true once it has run. Errors are thrown.
     */
    public static boolean execute(DBRoute route, SqlBuilder sb) throws SQLException {
        String url = System.getProperty("db." + route.getRouteKey() + ".url");
        try (Connection conn = DriverManager.getConnection(url);
             PreparedStatement ps = conn.prepareStatement(sb.getSql())) {
            List<Object> params = sb.getParams();
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            ps.execute();
            return true;
        }
    }
}
