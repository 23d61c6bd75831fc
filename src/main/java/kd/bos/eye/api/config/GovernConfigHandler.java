/*
 * Serves an HTTP endpoint that reads, and on request updates, the current cluster's governance
 * settings stored in t_monitor_govern_config. handle0 answers enable=false when no database is
 * configured. Otherwise it parses the posted GovConfigInfo and runs updateGovConfigInfo when
 * requestType is 2. It then reads every key/value row for the cluster, maps the keys through
 * GovConfigInfo.conversionKey for the response, and copies recognised non-empty values into JVM
 * system properties. Changed settings are written to the database one by one and then pushed
 * through GovernConfigManager's config service, and an edit is recorded in the operation log.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.config.manager.GovernConfigManager;
import kd.bos.eye.api.config.vo.GovConfigInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class GovernConfigHandler extends AbstractHttpHandler {

    /**
     * Shared operation logger; addOpLog writes to it only for update requests, and only after the
     * update and the following read have both completed without an exception.
     */
    private final static OpLogger OPLOGGER = OpLogManager.getLogger();
    private static Log log = LogFactory.getLog(GovernConfigHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();

        try {
            Map<String, Object> returnMap = new HashMap<>(2);
            // Without a configured database nothing can be read or saved, so the call answers code
            // 0 with enable set to "false". It writes the response here because the return skips
            // the final writeJson.
            if (!DBHelper.dbIsConfigured()) {
                response.setCode(0);
                returnMap.put("enable","false");
                response.setData(returnMap);
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }

            GovConfigInfo paramInfo = ExchangeVueUtils.parseJsonFromPost(exchange, GovConfigInfo.class);
            int requestType = paramInfo.getRequestType();
            // Request type 2 saves the posted values before the query, so the response already
            // shows the new state; any other type only reads.
            if (requestType == 2) {
                updateGovConfigInfo(paramInfo);
            }

            DBRequest dbRequest = new DBRequest();
            String querySql = null;
            List<Object> queryList = new ArrayList<>(3);
            StringBuilder querySqlBuilder = new StringBuilder();
            querySql = querySqlBuilder
                    .append("select fgovkey,fgovvalue ")
                    .append("from t_monitor_govern_config ")
                    .append(" where fclustername = ?").toString();
            // Only rows belonging to this instance's cluster are read.
            Collections.addAll(queryList, new String[]{Instance.getClusterName()});
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));

            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);

            Map<String, String> resultMap = new HashMap<>(retunList.size());
            for (Result row : retunList) {
                String govKey = row.getString("fgovkey");
                String govvalue = row.getString("fgovvalue");
                // A key that conversionKey turns into an empty string is dropped from the response
                // and is not applied as a property.
                String mapKey = GovConfigInfo.conversionKey(govKey);
                if (StringUtils.isNotEmpty(mapKey)) {
                    resultMap.put(mapKey, govvalue);
                }

                // The raw database key is set as a system property, so stored values take effect
                // in this JVM on every read, not only after an update. Empty values leave any
                // existing property unchanged.
                if (StringUtils.isNotEmpty(mapKey) && StringUtils.isNotEmpty(govvalue)) {
                    System.setProperty(govKey, govvalue);
                }
            }

            returnMap.put("govConfigInfo", resultMap);
            response.setCode(0);
            response.setData(returnMap);
            addOpLog(exchange, requestType);
        } catch (Exception e) {
            log.error("GovernConfigHandler handle0 exception", e);
            response.setCode(-1);
            response.setMsg(LangRes.get("RpcConfigHandler_1", "查询异常，异常信息：" + e.getMessage()));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }


    /**
     * Saves each posted setting whose value differs from GovernConfigManager's current map. For
     * each one, a single DBRequest carries a lookup by cluster and key together with insert and
     * update statements for that key. The one request object is reused, with each iteration
     * replacing all three statements. A value is pushed to the config service only after execute
     * reports success. The first failure ends the loop, so later changed entries are neither saved
     * nor pushed. Example: posted {a=1, b=2} against current {a=1} touches only b.
     */
    private void updateGovConfigInfo(GovConfigInfo govConfigInfo) {
        Map<String, String> govAllMap = GovernConfigManager.getAllGovConfigMap();
        Map<String, String> govMap = GovConfigInfo.objToMap(govConfigInfo);

        DBRequest dbRequest = new DBRequest();
        for (Map.Entry<String, String> entry : govMap.entrySet()) {
            String govKey = entry.getKey();
            if (entry.getValue().equals(govAllMap.get(govKey))) {
                continue;
            }
            String querySql = "select fid from t_monitor_govern_config where fclustername = ? and fgovkey = ?";
            List<Object> queryList = new ArrayList<>(2);
            Collections.addAll(queryList, new String[]{Instance.getClusterName(), govKey});

            String insertSql = "insert into t_monitor_govern_config values(?,?,?,?,?)";
            List<Object> insertList = new ArrayList<>(5);
            Collections.addAll(insertList, new Serializable[]{ID.genLongId(), Instance.getClusterName(), govKey, entry.getValue(), LocalDateTime.now()});

            String updateSql = "update t_monitor_govern_config set fgovvalue= ?,fupdatetime = ? where fclustername = ? and fgovkey = ?";
            List<Object> updateList = new ArrayList<>(4);
            Collections.addAll(updateList, new Serializable[]{entry.getValue(), LocalDateTime.now(), Instance.getClusterName(), govKey});

            dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
            dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
            dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));

            boolean isSuccess = MetadataFactory.getStatement().execute(dbRequest);

            if (!isSuccess) {
                log.warn("GovernConfigHandler.updateGovConfigInfo保存数据库未成功，数据不会向Zk写入");
                return;
            }

            GovernConfigManager.getEyeConfigService().saveConfig(govKey, entry.getValue());

        }
    }

    /**
     * Only type 2 requests are logged, and they are logged as edits; plain reads leave no entry.
     */
    private void addOpLog(HttpExchange exchange, int requestType) {
        if (requestType == 2) {
            OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("GovernConfigHandler_1", "功能开关"), LangRes.get("GovernConfigHandler_4", "修改功能开关"));
        }
    }

}
