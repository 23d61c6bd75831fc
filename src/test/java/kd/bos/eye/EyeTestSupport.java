/*
 * Sets up one shared monitor per test JVM: start wipes and re-creates the monitor tables of a
 * local database, sets the system properties the monitor reads and starts EyeServerService on a
 * free port; startSecondMonitor launches another monitor as a separate process on the same
 * database. The request, get and post methods call a monitor over HTTP and return status and body,
 * query and update reach the database directly over JDBC, and waitUntil polls for what other
 * threads or processes make true.
 */
package kd.bos.eye;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.service.EyeServerService;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.TableInit;

/**
 * Starts one monitor per test JVM, as the platform does, on a clean monitor database.
 */
public class EyeTestSupport {
    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "admin123";
    /**
     * 0 until start has run, which uses it as its done-once flag.
     */
    private static int port;
    /**
     * 0 until the second monitor has logged its start, then its port.
     */
    private static int secondPort;

    /**
     * Synchronized, so concurrent callers start only one monitor.
     */
    public static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        port = freePort();
        System.setProperty("host.state", "src/test/resources/test-host-state.json");
        // Set before the service is created, as the monitor takes its port from EYE_HTTP_PORT.
        System.setProperty("EYE_HTTP_PORT", String.valueOf(port));
        System.setProperty("monitor.user", ADMIN);
        // Stored encoded, matching the Encrypters.decode(monitor.password) that EyeAuther's admin
        // sign-in uses, so adminAuth's plain password passes.
        System.setProperty("monitor.password", Encrypters.encode(ADMIN_PASSWORD));
        System.setProperty("db.url", "jdbc:postgresql://127.0.0.1:5432/" + dbConfig().getDbName());
        DBConfig config = dbConfig();
        try (Connection conn = DBHelper.getDBConnection(config); Statement st = conn.createStatement()) {
            // Dropping the public schema with cascade removes every table and its data, so each
            // test JVM starts from empty tables.
            st.execute("drop schema public cascade");
            st.execute("create schema public");
        }
        // The monitor tables are created again before the service starts, so the server finds them
        // from its first request.
        TableInit.initMonitorTable(config);
        DBHelper.setDbConfig(config);
        System.setProperty("isDBConfigured", "true");
        // Started last, once the database and every property above are in place.
        new EyeServerService().start();
    }

    /**
     * Starts, once per test JVM, a second monitor in a JVM of its own, as node web-2 with
     * domain.contextUrl set, on the same monitor database; answers its port once it has started.
     */
    public static synchronized int startSecondMonitor() throws Exception {
        if (secondPort != 0) {
            return secondPort;
        }
        // The first monitor and its freshly initialised tables come first; the second shares them.
        start();
        File dbFile = new File("target/second-monitor-db.properties");
        // The second monitor reads its database settings from this file through
        // monitor.db.config.file, with the same database name as dbConfig.
        Files.write(dbFile.toPath(), ("dbType=2\nip=127.0.0.1\nport=5432\nuserName=eye\npassword=eye\ndbName="
                + dbConfig().getDbName()).getBytes(StandardCharsets.UTF_8));
        File log = new File("target/second-monitor.log");
        int second = freePort();
        // Same classpath as the tests, the surefire one when present, launched through
        // kd.bos.launcher.Launcher with its own instance id web-2, context url /ierp, port and
        // admin settings.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Dhost.state=src/test/resources/test-host-state.json", "-Ddomain.contextUrl=/ierp", "-DinstanceId=web-2",
                "-DEYE_HTTP_PORT=" + second, "-Dmonitor.user=" + ADMIN, "-Dmonitor.password=" + Encrypters.encode(ADMIN_PASSWORD),
                "-Dmonitor.db.config.file=" + dbFile.getPath(), "kd.bos.launcher.Launcher")
                .redirectErrorStream(true).redirectOutput(log).start();
        // The child process is destroyed when this JVM exits, so it does not outlive the test run.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Rereads the whole log on each poll until the start-up line appears; waitUntil throws
        // after 20 s.
        waitUntil(() -> {
            try {
                return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).contains("EyeConfigService start completed");
            } catch (IOException e) {
                return false;
            }
        });
        // Set only after the wait succeeds; a timeout leaves it 0, so a later call launches
        // another process.
        secondPort = second;
        return second;
    }

    /**
     * The local PostgreSQL database named by the setting eye.test.db (default eye).
     */
    public static DBConfig dbConfig() {
        return new DBConfig(2, "127.0.0.1", 5432, System.getProperty("eye.test.db", "eye"), "eye", "eye");
    }

    public static int port() {
        return port;
    }

    /**
     * Runs a query on the monitor database; rows as maps by column label.
     */
    public static java.util.List<Map<String, Object>> query(String sql, Object... params) throws java.sql.SQLException {
        return query(dbConfig(), sql, params);
    }

    public static java.util.List<Map<String, Object>> query(DBConfig db, String sql, Object... params) throws java.sql.SQLException {
        java.util.List<Map<String, Object>> rows = new java.util.ArrayList<>();
        // Opens a new connection per call, apart from the monitor's own.
        try (Connection conn = DBHelper.getDBConnection(db); java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are 1-based, so params[0] binds the first placeholder.
                ps.setObject(i + 1, params[i]);
            }
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, Object> row = new java.util.HashMap<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        // Column labels keep the aliases of the select, e.g. select count(*) as n
                        // gives the key n.
                        row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /**
     * Runs an insert, update or delete on the monitor database.
     */
    public static int update(String sql, Object... params) throws java.sql.SQLException {
        try (Connection conn = DBHelper.getDBConnection(dbConfig()); java.sql.PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    /**
     * Polls the condition (start-up and seeding run on their own threads) for up to 20 s.
     */
    public static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 100 ms sleep, so one already true returns at once;
        // about 200 checks fit in the 20000 ms.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 20 s");
            }
        }
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick an unused port; the socket is closed on return so the
        // monitor can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static String adminAuth() {
        return basicAuth(ADMIN, ADMIN_PASSWORD);
    }

    public static String basicAuth(String user, String password) {
        // User and password are joined by a colon and Base64-encoded, the form
        // EyeAuther.getCredentials splits at the first colon.
        return "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    public static String[] get(String path) throws IOException {
        return request("GET", path, null, Collections.singletonMap("Authorization", adminAuth()));
    }

    public static String[] post(String path, String json) throws IOException {
        return request("POST", path, json, Collections.singletonMap("Authorization", adminAuth()));
    }

    /**
     * Sends a request to http://127.0.0.1:port/monitor/eye/ + path; answers the status and the body.
     */
    public static String[] request(String method, String path, String body, Map<String, String> headers) throws IOException {
        return request(port, method, path, body, headers);
    }

    public static String[] request(int port, String method, String path, String body, Map<String, String> headers) throws IOException {
        // Every path is relative to /monitor/eye/, e.g. get("webport") calls /monitor/eye/webport.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/monitor/eye/" + path).openConnection();
        conn.setRequestMethod(method);
        if (headers != null) {
            headers.forEach(conn::setRequestProperty);
        }
        if (body != null) {
            conn.setDoOutput(true);
            // Any body is sent as JSON.
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = conn.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and up, so the error
        // stream is read instead; it may be null, which gives an empty body.
        InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                byte[] buf = new byte[8192];
                for (int n; (n = is.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
        }
        // The status comes first as a string, the body second.
        return new String[]{String.valueOf(status), new String(out.toByteArray(), StandardCharsets.UTF_8)};
    }
}
