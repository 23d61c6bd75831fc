// Stand-in for the hosting platform's table set-up: runs the monitor schema script scripts/monitor.sql.
package kd.bos.government.metadata.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.commons.io.IOUtils;

public class TableInit {
    public static void initMonitorTable(DBConfig config) throws SQLException, IOException {
        String script;
        try (InputStream in = TableInit.class.getClassLoader().getResourceAsStream("scripts/monitor.sql")) {
            script = IOUtils.toString(in, StandardCharsets.UTF_8);
        }
        try (Connection conn = DBHelper.getDBConnection(config); java.sql.Statement st = conn.createStatement()) {
            for (String sql : script.split(";")) {
                if (!sql.trim().isEmpty()) {
                    st.execute(sql);
                }
            }
        }
    }
}
