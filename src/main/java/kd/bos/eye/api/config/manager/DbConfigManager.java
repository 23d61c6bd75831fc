package kd.bos.eye.api.config.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.dashboard.init.DashboardHelper;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.TableInit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Keeps the monitor database settings in a local properties file (setting monitor.db.config.file,
 * password encoded), hands them to DBHelper and, once a database is configured, creates the
 * tables and seeds the dashboards and the admin user.
 */
public class DbConfigManager {
    private static final Log log = LogFactory.getLog(DbConfigManager.class);

    private static File configFile() {
        return new File(System.getProperty("monitor.db.config.file", "./monitor-db.properties"));
    }

    /**
     * At start: takes the saved settings, if any, then seeds the database in use.
     */
    public static void initDbConfig() {
        File file = configFile();
        try {
            if (file.isFile()) {
                Properties props = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                }
                use(new DBConfig(Integer.valueOf(props.getProperty("dbType")), props.getProperty("ip"),
                        Integer.valueOf(props.getProperty("port")), props.getProperty("dbName"),
                        props.getProperty("userName"), props.getProperty("password")));
            } else if (DBHelper.dbIsConfigured()) {
                use(DBHelper.getDbConfig());
            }
        } catch (Exception e) {
            log.error("monitor database init failed", e);
        }
    }

    public static synchronized void saveConfig(DBConfig dbConfig) throws Exception {
        Properties props = new Properties();
        props.setProperty("dbType", String.valueOf(dbConfig.getDbType()));
        props.setProperty("ip", dbConfig.getIp());
        props.setProperty("port", String.valueOf(dbConfig.getPort()));
        props.setProperty("dbName", dbConfig.getDbName());
        props.setProperty("userName", dbConfig.getUserName());
        props.setProperty("password", dbConfig.getPassword());
        try (OutputStream out = new FileOutputStream(configFile())) {
            props.store(out, "monitor database");
        }
        use(dbConfig);
    }

    /**
     * Before another database is saved: the old settings file goes, and nothing is configured
     * until the new settings are in place.
     */
    public static synchronized void updateLocalpropAndDelZK() throws IOException {
        Files.deleteIfExists(configFile().toPath());
        DBHelper.setDbConfig(null);
        System.setProperty("isDBConfigured", "false");
    }

    private static void use(DBConfig dbConfig) throws Exception {
        DBConfig config = new DBConfig(dbConfig.getDbType(), dbConfig.getIp(), dbConfig.getPort(), dbConfig.getDbName(),
                dbConfig.getUserName(), Encrypters.decode(dbConfig.getPassword()));
        TableInit.initMonitorTable(config);
        DBHelper.setDbConfig(config);
        System.setProperty("isDBConfigured", "true");
        DashboardHelper.init();
        new UserDao().initAdminUser();
    }
}
