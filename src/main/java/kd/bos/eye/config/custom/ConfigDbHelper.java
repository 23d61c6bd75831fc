package kd.bos.eye.config.custom;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Request;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;

/**
 * Config entries of this cluster in t_monitor_config, by module and key.
 */
public class ConfigDbHelper {
    private static final String SELECT = "select fid,fclustername,fkey,fvalue,fmodule,fenable,fversion,fdescription,fupdatetime from t_monitor_config where fclustername = ? and fmodule = ?";
    private static final String INSERT = "insert into t_monitor_config values(?,?,?,?,?,?,?,?,?)";
    private static final String UPDATE_BY_MODULE_AND_KEY = "update t_monitor_config set fvalue = ?, fupdatetime = ? where fclustername = ? and fmodule = ? and fkey = ?";

    public static List<ConfigEntity> getConfigsByModule(String module) {
        return query(SELECT, Instance.getClusterName(), module);
    }

    public static List<ConfigEntity> getConfigsByKey(String key, String module) {
        return query(SELECT + " and fkey = ?", Instance.getClusterName(), module, key);
    }

    public static void addConfigsToDb(List<ConfigEntity> configEntityList) {
        List<Request> requests = new ArrayList<>(configEntityList.size());
        for (ConfigEntity entity : configEntityList) {
            requests.add(new DBRequest().setInsertRequest(new DBRequest.InsertRequest(INSERT,
                    Arrays.asList(entity.getId(), entity.getClusterName(), entity.getKey(), entity.getValue(), entity.getModule(),
                            entity.getEnable(), entity.getVersion(), entity.getDescription(), entity.getUpdateTime()))));
        }
        MetadataFactory.getStatement().executeInsertBatch(requests);
    }

    public static boolean updateConfigToDb(ConfigEntity configEntity) {
        DBRequest dbRequest = new DBRequest().setUpdateRequest(new DBRequest.UpdateRequest(
                "update t_monitor_config set fvalue = ?, fupdatetime = ? where fid = ?",
                Arrays.asList(configEntity.getValue(), LocalDateTime.now(), configEntity.getId())));
        return MetadataFactory.getStatement().executeUpdate(dbRequest) > 0;
    }

    public static boolean updateConfigToDbByModuleAndKey(ConfigEntity configEntity) {
        DBRequest dbRequest = new DBRequest().setUpdateRequest(new DBRequest.UpdateRequest(UPDATE_BY_MODULE_AND_KEY,
                Arrays.asList(configEntity.getValue(), LocalDateTime.now(), configEntity.getClusterName(), configEntity.getModule(), configEntity.getKey())));
        return MetadataFactory.getStatement().executeUpdate(dbRequest) > 0;
    }

    /**
     * Updates the entry of this cluster's module and key, or inserts it when there is none.
     */
    public static boolean saveConfig(String module, String key, String value) {
        String cluster = Instance.getClusterName();
        DBRequest dbRequest = new DBRequest()
                .setQueryRequest(new DBRequest.QueryRequest("select fid from t_monitor_config where fclustername = ? and fmodule = ? and fkey = ?",
                        Arrays.asList(cluster, module, key)))
                .setInsertRequest(new DBRequest.InsertRequest(INSERT,
                        Arrays.asList(String.valueOf(ID.genLongId()), cluster, key, value, module, 1, 1, "", LocalDateTime.now())))
                .setUpdateRequest(new DBRequest.UpdateRequest(UPDATE_BY_MODULE_AND_KEY,
                        Arrays.asList(value, LocalDateTime.now(), cluster, module, key)));
        return MetadataFactory.getStatement().execute(dbRequest);
    }

    private static List<ConfigEntity> query(String sql, Object... params) {
        DBRequest dbRequest = new DBRequest().setQueryRequest(new DBRequest.QueryRequest(sql, Arrays.asList(params)));
        List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);
        List<ConfigEntity> list = new ArrayList<>(rows.size());
        for (Result row : rows) {
            Object updateTime = row.getObject("fupdatetime");
            list.add(new ConfigEntity(row.getString("fid"), row.getString("fclustername"), row.getString("fkey"),
                    row.getString("fvalue"), row.getString("fmodule"), Integer.parseInt(row.getString("fenable")),
                    Integer.parseInt(row.getString("fversion")), row.getString("fdescription"),
                    updateTime == null ? null : ((java.sql.Timestamp) updateTime).toLocalDateTime()));
        }
        return list;
    }
}
