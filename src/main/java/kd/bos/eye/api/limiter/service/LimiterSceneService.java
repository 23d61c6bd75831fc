/*
 * Reads and writes this cluster's rows of the limiter scene table through MetadataFactory
 * statements. Every query, insert, update and delete is scoped by fclustername equal to
 * Instance.getClusterName(). FIELDS and PROPS are parallel arrays: the column at index i is read
 * into the map key at the same index. values() lists the bean's getters in FIELDS order from the
 * second entry on, and the insert and UPDATE_SQL placeholders depend on that order.
 */
package kd.bos.eye.api.limiter.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.limiter.dao.LimiterSceneDao;
import kd.bos.eye.api.limiter.entity.LimiterSceneInfo;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;

/**
 * Keeps this cluster's rate-limit scenes in the monitor database. Without a configured database the
 * list is empty and every change returns false.
 */
public class LimiterSceneService extends LimiterSceneDao {
    private static final String TABLE = "t_monitor_limiter_scene";
    /**
     * The insert lists these columns and then fclustername, so its 11 placeholders take the id,
     * the 9 values and the cluster name.
     */
    private static final String[] FIELDS = {"fid", "fscenecode", "flimittype", "frange", "fsingleuserlimit1",
            "ftimeoutkillsql", "fconcurrency", "flocktimeout", "fslowtime", "fduplicatewindowtime"};
    /**
     * Same length and order as FIELDS. The keys equal the LimiterSceneInfo property names.
     */
    private static final String[] PROPS = {"id", "sceneCode", "limitType", "range", "singleUserLimit1",
            "timeoutKillSql", "concurrency", "lockTimeout", "slowTime", "duplicateWindowTime"};
    /**
     * The 9 set placeholders take values() in order, then fid and fclustername, as
     * updateLimiterList appends them.
     */
    private static final String UPDATE_SQL = "update " + TABLE + " set fscenecode = ?, flimittype = ?, frange = ?,"
            + " fsingleuserlimit1 = ?, ftimeoutkillsql = ?, fconcurrency = ?, flocktimeout = ?, fslowtime = ?,"
            + " fduplicatewindowtime = ? where fid = ? and fclustername = ?";

    public static List<Map<String, Object>> queryLimiterList() {
        List<Map<String, Object>> list = new ArrayList<>();
        if (!DBHelper.dbIsConfigured()) {
            return list;
        }
        // fclustername is the single condition column and takes the cluster name as the one query
        // parameter. Rows come back sorted by scene code.
        String sql = buildQuerySql(TABLE, FIELDS, new String[]{"fclustername"}) + " order by fscenecode";
        List<Result> rows = MetadataFactory.getStatement().executeQuery(new DBRequest().setQueryRequest(
                new DBRequest.QueryRequest(sql, Arrays.asList(Instance.getClusterName()))));
        for (Result row : rows) {
            // Each row becomes a map keyed by PROPS. For example, the value of fscenecode goes
            // under sceneCode, with whatever type Result.getObject returns.
            Map<String, Object> scene = new HashMap<>(16);
            for (int i = 0; i < FIELDS.length; i++) {
                scene.put(PROPS[i], row.getObject(FIELDS[i]));
            }
            list.add(scene);
        }
        return list;
    }

    /**
     * Gives the scene a new id, which the caller then publishes with it.
     */
    public static boolean addLimiterList(LimiterSceneInfo info) {
        if (!DBHelper.dbIsConfigured()) {
            return false;
        }
        // The new id is written onto the passed bean before the insert, so the caller can read it
        // back, and it stays there even if the insert fails.
        info.setId(ID.genStringId());
        // Copied because Arrays.asList is fixed-size, and adding to it directly would throw
        // UnsupportedOperationException.
        List<Object> params = new ArrayList<>(values(info));
        params.add(0, info.getId());
        params.add(Instance.getClusterName());
        String sql = "insert into " + TABLE + " (" + String.join(",", FIELDS) + ",fclustername) values (?,?,?,?,?,?,?,?,?,?,?)";
        return MetadataFactory.getStatement().executeInsert(new DBRequest().setInsertRequest(
                new DBRequest.InsertRequest(sql, params))) > 0;
    }

    public static boolean updateLimiterList(LimiterSceneInfo info) {
        // Without an id no row can match, so the method returns false before touching the
        // database.
        if (!DBHelper.dbIsConfigured() || info.getId() == null) {
            return false;
        }
        List<Object> params = new ArrayList<>(values(info));
        params.add(info.getId());
        params.add(Instance.getClusterName());
        // True only if a row of this cluster had that id. An id that belongs to another cluster
        // updates nothing.
        return MetadataFactory.getStatement().executeUpdate(new DBRequest().setUpdateRequest(
                new DBRequest.UpdateRequest(UPDATE_SQL, params))) > 0;
    }

    public static boolean deleteLimiterList(String id) {
        if (!DBHelper.dbIsConfigured()) {
            return false;
        }
        String sql = "delete from " + TABLE + " where fid = ? and fclustername = ?";
        // Like the update, this removes only a row with that id in this cluster, and returns false
        // when none matched.
        return MetadataFactory.getStatement().executeDelete(new DBRequest().setDeleteRequest(
                new DBRequest.DeleteRequest(sql, Arrays.asList(id, Instance.getClusterName())))) > 0;
    }

    /**
     * Order must follow FIELDS from fscenecode to fduplicatewindowtime. The returned list is
     * fixed-size, so callers copy it before appending.
     */
    private static List<Object> values(LimiterSceneInfo info) {
        return Arrays.asList(info.getSceneCode(), info.getLimitType(), info.getRange(), info.getSingleUserLimit1(),
                info.getTimeoutKillSql(), info.getConcurrency(), info.getLockTimeout(), info.getSlowTime(),
                info.getDuplicateWindowTime());
    }
}
