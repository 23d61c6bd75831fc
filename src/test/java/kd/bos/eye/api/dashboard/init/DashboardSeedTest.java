/*
 * Tests the seeding of dashboards, widgets and their relations at startup and on later
 * initDbConfig calls. One test shows that seeding holds a distributed lock for its whole run, by
 * stalling it behind a table lock in an open transaction. The other checks the seeded counts and
 * titles, and that a rerun restores titles and adds missing dashboards without re-adding a deleted
 * relation. It also checks that a newly chosen empty database gets seeded.
 */
package kd.bos.eye.api.dashboard.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dlock.DLock;
import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.config.manager.DbConfigManager;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;

public class DashboardSeedTest {

    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("monitor.db.config.file", "target/no-monitor-db.properties");
        EyeTestSupport.start();
    }

    /**
     * Returns -1 instead of throwing, so polls can run before the table exists.
     */
    private static int count(String table) {
        try {
            return ((Number) EyeTestSupport.query("select count(*) n from " + table).get(0).get("n")).intValue();
        } catch (Exception e) {
            return -1;
        }
    }

    private static Map<String, Object> dashboard(String id) throws Exception {
        return EyeTestSupport.query("select ftitle from t_monitor_dashboard where fid = ?", id).get(0);
    }

    @Test
    public void theSeedingNodeHoldsTheLockUntilItIsDone() throws Exception {
        DLock other = DLock.create("/dlock/monitor/dashboard/dashboardDataInit");
        // Startup seeding is taken as done once users exist and the lock is free; the probe lock
        // is released at once.
        EyeTestSupport.waitUntil(() -> count("t_monitor_user") > 0 && other.tryLock());
        other.unlock();
        try (Connection conn = DBHelper.getDBConnection(EyeTestSupport.dbConfig()); Statement st = conn.createStatement()) {
            // the seeding waits for this transaction
            conn.setAutoCommit(false);
            // init blocks on this lock once it touches t_monitor_dashboard, and tryLock failing
            // below shows the seeding keeps its lock while blocked.
            st.execute("lock table t_monitor_dashboard");
            // init must return before the seeding finishes; otherwise this thread would wait
            // forever on its own table lock.
            DashboardHelper.init();
            assertFalse(other.tryLock());
            // Rolling back frees the table, so the seeding can finish and release the lock, which
            // the next wait checks.
            conn.rollback();
        }
        EyeTestSupport.waitUntil(other::tryLock);
        other.unlock();
    }

    @Test
    public void startSeedsAndSecondStartUpdates() throws Exception {
        // Seeded content is 2 dashboards, 3 widgets and 3 relations.
        EyeTestSupport.waitUntil(() -> count("t_monitor_dashboard") == 2 && count("t_monitor_widgets") == 3
                && count("t_monitor_dashboard_relation") == 3 && count("t_monitor_user") > 0);
        assertEquals("Cluster overview", dashboard("1001").get("ftitle"));
        assertEquals("Cosmic eye", dashboard("1101").get("ftitle"));

        EyeTestSupport.update("update t_monitor_dashboard set ftitle = 'renamed'");
        EyeTestSupport.update("delete from t_monitor_dashboard_relation where fid = '3003'");
        // A rerun overwrites the renamed titles with the seeded ones but does not restore relation
        // 3003, leaving 2 relations.
        DbConfigManager.initDbConfig();
        EyeTestSupport.waitUntil(() -> {
            try {
                return "Cluster overview".equals(dashboard("1001").get("ftitle")) && "Cosmic eye".equals(dashboard("1101").get("ftitle"));
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals(2, count("t_monitor_dashboard"));
        assertEquals(3, count("t_monitor_widgets"));
        assertEquals(2, count("t_monitor_dashboard_relation"));

        // a dashboard of the file that the table lacks is inserted beside the others
        EyeTestSupport.update("delete from t_monitor_dashboard where fid = '1001'");
        // Only the deleted dashboard is inserted again, bringing the count back to 2.
        DbConfigManager.initDbConfig();
        EyeTestSupport.waitUntil(() -> count("t_monitor_dashboard") == 2);

        // a database chosen afterwards with no dashboards gets them inserted
        DBConfig config = EyeTestSupport.dbConfig();
        // Same server with a new database name, dropped and recreated so that it starts empty.
        DBConfig fresh = new DBConfig(2, config.getIp(), config.getPort(), config.getDbName() + "_fresh", "eye", "eye");
        EyeTestSupport.update("drop database if exists " + fresh.getDbName());
        EyeTestSupport.update("create database " + fresh.getDbName());
        DBHelper.setDbConfig(fresh);
        try {
            DbConfigManager.initDbConfig();
            EyeTestSupport.waitUntil(() -> {
                try {
                    return EyeTestSupport.query(fresh, "select fid from t_monitor_dashboard where fid in ('1001', '1101')").size() == 2;
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            // Restores the test database for later tests.
            DBHelper.setDbConfig(config);
        }
    }
}
