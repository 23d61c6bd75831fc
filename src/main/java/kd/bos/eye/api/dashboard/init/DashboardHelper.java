package kd.bos.eye.api.dashboard.init;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dlock.DLock;
import kd.bos.eye.api.dashboard.AbstractDashboardHandler;
import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;

public class DashboardHelper {
    private static final String TABLE_LIST = "t_monitor_dashboard,t_monitor_widgets,t_monitor_dashboard_relation";
    private static final String EXCLUDE_TABLE = "t_monitor_dashboard";
    private static final String LOCK_PATH = "/dlock/monitor/dashboard/dashboardDataInit";
    private static Log log = LogFactory.getLog(AbstractDashboardHandler.class);
    private static boolean needUpdate = false;
    /**
     * Seeding runs only when a database is configured, and only on the node that wins the
     * distributed lock, which it holds until the seeding is done. The other nodes return without
     * seeding. The seeding itself runs in a task handed to ThreadPools, not in this call; the cosmic
     * dashboards follow the own ones there, as doInit counts an empty dashboard table as a first start.
     */
    public static void init() {
        DLock dLock = null;
        try {
            if(!DBHelper.dbIsConfigured()){
                return;
            }
            dLock = DLock.create(LOCK_PATH);
            if(!dLock.tryLock()){
                return;
            }
            DLock lock = dLock;
            ThreadPools.executeOnce("DashboardDataInitThread", () -> {
                try {
                    doInit();
                    // 宇宙者仪表盘数据初始化
                    CosmiceyeDashboardHelper.doInit();
                } finally {
                    lock.unlock();
                }
            });
            // the task holds the lock until the seeding is done
            dLock = null;
        }catch (Exception e){
            log.error("DashboardHelper init data error", e);
        }finally {
            if(dLock != null){
                dLock.unlock();
            }
        }
    }

    /**
     * Tables are processed in TABLE_LIST order. An exception from existData is not caught in
     * initData, so it ends this loop and leaves the later tables unprocessed.
     */
    private static void doInit() {
        String[] tableList = TABLE_LIST.split(",");
        for(String tableName : tableList){
            initData(tableName);
        }
    }

    /**
     * Each table is populated at most once: a table that already has rows is left alone. The
     * exception is t_monitor_dashboard, whose rows are rewritten from dashboard.json on every run,
     * and a dashboard missing from it is inserted. An empty dashboard table gets inserts instead.
     */
    private static void initData(String tableName) {
        if(existData(tableName)){
            if(EXCLUDE_TABLE.equals(tableName)) {
                // A dashboard table with rows gets its rows updated.
                needUpdate = true;
                initDashboard();
            }
            return;
        }
        if(EXCLUDE_TABLE.equals(tableName)) {
            // An empty dashboard table is a first start, also in a database chosen later: its rows
            // are inserted.
            needUpdate = false;
            initDashboard();
            return;
        }
        // Statements come from the classpath resource scripts/<table>.sql, e.g.
        // scripts/t_monitor_widgets.sql.
        String fileName = tableName + ".sql";
        List<String> sqlList = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();
        try(InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("scripts/" + fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
            BufferedReader reader = new BufferedReader(inputStreamReader)){
            String line = null;
            while ((line = reader.readLine()) != null) {
                // A blank line ends a statement. Lines of one statement are joined with no
                // separator, so a statement split over several lines needs its own spaces at the
                // line ends or starts.
                if("".equals(line)){
                    sqlList.add(sb.toString());
                    sb = new StringBuilder();
                }else {
                    sb.append(line);
                }
            }
            // The text after the last blank line is always added as the final statement.
            sqlList.add(sb.toString());
            for(String sql : sqlList){
                insertData(sql);
            }
        }catch (Exception e){
            // A missing resource makes requireNonNull throw. That error, and any failing insert,
            // is logged here, and the statements after the failing one are not run.
            log.warn("DashboardHelper init " + tableName + " data error", e);
        }
    }

    private static boolean existData(String tableName) {
        String sql = "SELECT COUNT(*) AS num FROM " + tableName;
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, Collections.EMPTY_LIST));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        // COUNT(*) is read as a string and parsed. Any positive count means the table already
        // holds data.
        String totalNum = results.get(0).getString("num");
        return Integer.parseInt(totalNum) > 0;
    }

    private static boolean existTable(String tableName) {
        String tableSql = String.format("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s'", tableName);
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(tableSql, Collections.EMPTY_LIST));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        return !results.isEmpty();
    }

    private static void insertData(String sql) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, Collections.EMPTY_LIST));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    private static void initDashboard() {
        String fileName = "dashboard.json";
        StringBuilder sb = new StringBuilder();
        try(InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("scripts/" + fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
            BufferedReader reader = new BufferedReader(inputStreamReader)){
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            // dashboard.json must hold a JSON array of Dashboard objects.
            List<Dashboard> dashboards = JSONUtils.cast(sb.toString(), List.class, new Class[]{Dashboard.class});
            for(Dashboard dashboard : dashboards){
                // Updating leaves the two now() columns as they are. Inserting sets both of them
                // to the current time.
                // A dashboard that no row matches is new in the file: it is inserted.
                if(!needUpdate || updateDashboard(dashboard) == 0){
                    insertDashboard(dashboard);
                }
            }
        }catch (Exception e){
            log.warn("DashboardHelper init t_monitor_dashboard data error", e);
        }
    }

    /**
     * The insert is positional, so the parameter order must match the column order of
     * t_monitor_dashboard: seven values, then two now() columns, then the style.
     */
    private static void insertDashboard(Dashboard dashboard) {
        List<Object> paramList = new ArrayList<>(10);
        paramList.add(dashboard.getId());
        paramList.add(dashboard.getTitle());
        paramList.add(dashboard.getBgImg());
        paramList.add(dashboard.isHome());
        paramList.add(dashboard.getLayout());
        paramList.add(dashboard.getWidgets());
        paramList.add(dashboard.getRemark());
        paramList.add(dashboard.getDashboardStyle());
        String sql = "insert into t_monitor_dashboard values(?,?,?,?,?,?,?,now(),now(),?)";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    private static int updateDashboard(Dashboard dashboard) {
        List<Object> paramList = new ArrayList<>(10);
        paramList.add(dashboard.getTitle());
        paramList.add(dashboard.getBgImg());
        paramList.add(dashboard.isHome());
        paramList.add(dashboard.getLayout());
        paramList.add(dashboard.getWidgets());
        paramList.add(dashboard.getRemark());
        paramList.add(dashboard.getDashboardStyle());
        // The id goes last because it binds to the where clause.
        paramList.add(dashboard.getId());
        String sql = "update t_monitor_dashboard set ftitle=?,fbgimg=?,fhome=?,flayout=?,fwidgets=?,fremark=?,fstyle=? where fid=?";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, paramList));
        return MetadataFactory.getStatement().executeUpdate(dbRequest);
    }

    private static void updateData() {
        String fileName = "update.sql";
        List<String> sqlList = new ArrayList<>(2);
        StringBuilder sb = new StringBuilder();
        try(InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("scripts/" + fileName);
            InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
            BufferedReader reader = new BufferedReader(inputStreamReader)){
            String line = null;
            while ((line = reader.readLine()) != null) {
                if("".equals(line)){
                    sqlList.add(sb.toString());
                    sb = new StringBuilder();
                }else {
                    sb.append(line);
                }
            }
            sqlList.add(sb.toString());
            for(String sql : sqlList){
                DBRequest dbRequest = new DBRequest();
                dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, Collections.EMPTY_LIST));
                MetadataFactory.getStatement().executeUpdate(dbRequest);
            }
        }catch (Exception e){
            log.warn("DashboardHelper init data error", e);
        }
    }
}
