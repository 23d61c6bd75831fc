/*
 * Reads and writes the rows of t_monitor_config, keyed by cluster name, module and key. Reads go
 * through query, which runs a parameterised select and maps every row to a ConfigEntity; the
 * public getters limit it to this instance's cluster. Writes take one of three routes: an update
 * of one row by fid, an update by cluster, module and key, or a request built by upsert that
 * carries a lookup, an insert and an update for the same cluster, module and key.
 */
package kd.bos.eye.config.custom;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;

/**
 * Config entries of this cluster in t_monitor_config, by module and key.
 */
public class ConfigDbHelper {
    private static final String SELECT = "select fid,fclustername,fkey,fvalue,fmodule,fenable,fversion,fdescription,fupdatetime from t_monitor_config where fclustername = ? and fmodule = ?";
    /**
     * No column list, so the nine values are bound in the order fid, fclustername, fkey, fvalue,
     * fmodule, fenable, fversion, fdescription, fupdatetime, and the table's columns must stand in
     * that order.
     */
    private static final String INSERT = "insert into t_monitor_config values(?,?,?,?,?,?,?,?,?)";
    private static final String UPDATE_BY_MODULE_AND_KEY = "update t_monitor_config set fvalue = ?, fupdatetime = ? where fclustername = ? and fmodule = ? and fkey = ?";

    public static List<ConfigEntity> getConfigsByModule(String module) {
        return query(SELECT, Instance.getClusterName(), module);
    }

    public static List<ConfigEntity> getConfigsByKey(String key, String module) {
        // The appended condition adds a third placeholder after cluster name and module, so the
        // key must be the last parameter.
        return query(SELECT + " and fkey = ?", Instance.getClusterName(), module, key);
    }

    /**
     * Each entry replaces the one stored for its cluster, module and key, so one row stands per key.
     */
    public static void addConfigsToDb(List<ConfigEntity> configEntityList) {
        // Each entity goes through upsert with its own cluster name, unlike saveConfig, which
        // always uses this instance's cluster.
        for (ConfigEntity entity : configEntityList) {
            MetadataFactory.getStatement().execute(upsert(entity));
        }
    }

    public static boolean updateConfigToDb(ConfigEntity configEntity) {
        // Only fvalue and fupdatetime change, and fupdatetime becomes now, not the entity's update
        // time; true when at least one row had that fid.
        DBRequest dbRequest = new DBRequest().setUpdateRequest(new DBRequest.UpdateRequest(
                "update t_monitor_config set fvalue = ?, fupdatetime = ? where fid = ?",
                Arrays.asList(configEntity.getValue(), LocalDateTime.now(), configEntity.getId())));
        return MetadataFactory.getStatement().executeUpdate(dbRequest) > 0;
    }

    public static boolean updateConfigToDbByModuleAndKey(ConfigEntity configEntity) {
        // The parameter order of value, now, cluster, module and key follows the placeholders of
        // UPDATE_BY_MODULE_AND_KEY.
        DBRequest dbRequest = new DBRequest().setUpdateRequest(new DBRequest.UpdateRequest(UPDATE_BY_MODULE_AND_KEY,
                Arrays.asList(configEntity.getValue(), LocalDateTime.now(), configEntity.getClusterName(), configEntity.getModule(), configEntity.getKey())));
        return MetadataFactory.getStatement().executeUpdate(dbRequest) > 0;
    }

    /**
     * Updates the entry of this cluster's module and key, or inserts it when there is none.
     */
    public static boolean saveConfig(String module, String key, String value) {
        // A fresh id is generated on every call, but the update of upsert sets only fvalue and
        // fupdatetime, so an existing row keeps its fid; a new row gets enable 1, version 1 and an
        // empty description.
        return MetadataFactory.getStatement().execute(upsert(new ConfigEntity(String.valueOf(ID.genLongId()),
                Instance.getClusterName(), key, value, module, 1, 1, "", LocalDateTime.now())));
    }

    private static DBRequest upsert(ConfigEntity entity) {
        // The update part reuses UPDATE_BY_MODULE_AND_KEY with the entity's own update time rather
        // than the current time.
        return new DBRequest()
                .setQueryRequest(new DBRequest.QueryRequest("select fid from t_monitor_config where fclustername = ? and fmodule = ? and fkey = ?",
                        Arrays.asList(entity.getClusterName(), entity.getModule(), entity.getKey())))
                .setInsertRequest(new DBRequest.InsertRequest(INSERT,
                        Arrays.asList(entity.getId(), entity.getClusterName(), entity.getKey(), entity.getValue(), entity.getModule(),
                                entity.getEnable(), entity.getVersion(), entity.getDescription(), entity.getUpdateTime())))
                .setUpdateRequest(new DBRequest.UpdateRequest(UPDATE_BY_MODULE_AND_KEY,
                        Arrays.asList(entity.getValue(), entity.getUpdateTime(), entity.getClusterName(), entity.getModule(), entity.getKey())));
    }

    private static List<ConfigEntity> query(String sql, Object... params) {
        DBRequest dbRequest = new DBRequest().setQueryRequest(new DBRequest.QueryRequest(sql, Arrays.asList(params)));
        List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<ConfigEntity> list = new ArrayList<>(rows.size());
        for (Result row : rows) {
            // fupdatetime may be null; otherwise it must come back as java.sql.Timestamp for the
            // cast below to hold.
            Object updateTime = row.getObject("fupdatetime");
            // fenable and fversion are read as strings and parsed, so a null or non-numeric value
            // throws NumberFormatException.
            list.add(new ConfigEntity(row.getString("fid"), row.getString("fclustername"), row.getString("fkey"),
                    row.getString("fvalue"), row.getString("fmodule"), Integer.parseInt(row.getString("fenable")),
                    Integer.parseInt(row.getString("fversion")), row.getString("fdescription"),
                    updateTime == null ? null : ((java.sql.Timestamp) updateTime).toLocalDateTime()));
        }
        return list;
    }
}
