// Stand-in for the hosting platform's SQL cancel manager: the database kinds whose running SQL it can cancel.
package kd.bos.ksql.shell.timeout;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DBType;

public class CancelTaskManager {
    private static final CancelTaskManager INSTANCE = new CancelTaskManager();

    public static CancelTaskManager get() {
        return INSTANCE;
    }

    /** Empty unless ksql.timeout.cancel.enable=true; then the kinds the cancel is built for: MySQL, Oracle, PostgreSQL. */
    public List<Integer> getSupportedDbTypes() {
        List<Integer> types = new ArrayList<>();
        if (Boolean.getBoolean("ksql.timeout.cancel.enable")) {
            types.add(DBType.MySQL.getValue());
            types.add(DBType.Oracle.getValue());
            types.add(DBType.PostgreSQL.getValue());
        }
        return types;
    }
}
