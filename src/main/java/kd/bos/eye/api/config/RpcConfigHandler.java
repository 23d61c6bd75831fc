/*
 * Serves an HTTP endpoint that lists the current cluster's RPC APIs with their configured
 * timeouts, one page at a time, and saves a timeout for a single API. handle0 answers enable=false
 * when no database is configured. Otherwise it parses the posted RpcConfigInfo and either saves
 * through updateRpcConfigInfo, for requestType 2, or uses apiName as a name filter. It then counts
 * matching rows with getTotalRows and fetches one page from t_monitor_api_metadata left-joined to
 * t_monitor_rpc_config. Empty timeouts are filled with a default, and the list is sorted by update
 * time in dateSort before it is returned with the total.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Serializable;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.config.manager.RpcConfigManager;
import kd.bos.eye.api.config.vo.RpcConfigInfo;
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
import kd.bos.mservice.config.MserviceAssemblyConfig;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class RpcConfigHandler extends AbstractHttpHandler {

    private final static OpLogger OPLOGGER = OpLogManager.getLogger();
    private static final Log log = LogFactory.getLog(RpcConfigHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();

        try {
            Map<String, Object> returnMap = new HashMap<>(2);
            // With no database configured, the call answers code 0 and enable "false", writing the
            // response itself because the return skips the final writeJson.
            if (!DBHelper.dbIsConfigured()) {
                response.setCode(0);
                returnMap.put("enable","false");
                response.setData(returnMap);
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }

            RpcConfigInfo paramInfo = ExchangeVueUtils.parseJsonFromPost(exchange, RpcConfigInfo.class);
            int page = paramInfo.getPage();
            int size = paramInfo.getSize();
            int requestType = paramInfo.getRequestType();

            String queryApiName = null;
            // After a save the name filter stays null, so the response is an unfiltered page even
            // though apiName was posted; apiName only selects the API to update.
            if (requestType == 2) {
                updateRpcConfigInfo(paramInfo);
            } else {
                queryApiName = paramInfo.getApiName();
            }

            // App-split mode picks the fappid filter in both the page and count queries. Split
            // instances see only rows whose fappid is not a blank, while others see rows with a
            // blank fappid or fappid 'qing'.
            boolean isAppSplit = Instance.isAppSplit();
            int totalRows = getTotalRows(queryApiName, isAppSplit);
            DBRequest dbRequest = new DBRequest();
            String querySql = null;
            List<Object> queryList = new ArrayList<>(3);
            // Pages are 1-based: page 3 with size 20 gives offset 40. Both size and offset are
            // appended into the SQL text rather than bound as parameters.
            int offset = (page - 1) * size;
            StringBuilder querySqlBuilder = new StringBuilder();
            if (StringUtils.isEmpty(queryApiName)) {
                querySql = querySqlBuilder.append("select top ")
                        .append(size)
                        .append(',')
                        .append(offset)
                        .append(" fapiname, fappid, ftimeout,fupdatetime from (")
                        .append("select a.fapiname,a.fappid,r.ftimeout,ISNULL(r.fupdatetime,?) as fupdatetime from t_monitor_api_metadata a left join t_monitor_rpc_config r on a.fapiname = r.fapiname and a.fappid = r.fappid ")
                        .append("where a.fclustername = ? and a.ftype = ? ").append(isAppSplit ? "and a.fappid !=' '" : "and (a.fappid =' ' or a.fappid = 'qing')")
                        .append(") ar")
                        .append(" ORDER BY ar.fupdatetime desc")
                        .toString();

                // The first placeholder is the ISNULL fallback for APIs with no saved config. It
                // is a fixed early date, so those rows sort after rows with a real update time in
                // the descending order.
                Collections.addAll(queryList, new Serializable[]{LocalDate.of(2000, 1, 1),
                        Instance.getClusterName(), MserviceAssemblyConfig.MSERVICE_RPC_TYPE});
            } else {
                querySql = querySqlBuilder.append("select top ")
                        .append(size)
                        .append(',')
                        .append(offset)
                        .append(" fapiname, fappid, ftimeout,fupdatetime from (")
                        .append("select a.fapiname,a.fappid,r.ftimeout,ISNULL(r.fupdatetime,?) as fupdatetime from t_monitor_api_metadata a left join t_monitor_rpc_config r on a.fapiname = r.fapiname and a.fappid = r.fappid ")
                        .append("where a.fclustername = ? and a.ftype = ? ")
                        .append(isAppSplit ? "and a.fappid !=' '" : "and (a.fappid =' ' or a.fappid = 'qing')")
                        .append(" and a.fapiname like ? ")
                        .append(") ar")
                        .append(" ORDER BY ar.fupdatetime desc")
                        .toString();

                // The name filter is a substring match: apiName "order" binds as "%order%".
                Collections.addAll(queryList, new Serializable[]{LocalDate.of(2000, 1, 1), Instance.getClusterName(),
                        MserviceAssemblyConfig.MSERVICE_RPC_TYPE,
                        '%' + queryApiName + '%'});
            }
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));

            List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);

            List<RpcConfigInfo> resultList = new ArrayList<>(retunList.size());
            String defaultTimeout = null;
            // The default timeout depends on the RPC type. For dubbo it is the
            // dubbo.consumer.timeout property, which leaves null when unset. For feign it is
            // mservice.consumer.readTimeout, falling back to 580000. For any other type it stays
            // null.
            if ("dubbo".equals(MserviceAssemblyConfig.MSERVICE_RPC_TYPE)) {
                defaultTimeout = System.getProperty("dubbo.consumer.timeout");
            } else if ("feign".equals(MserviceAssemblyConfig.MSERVICE_RPC_TYPE)) {
                defaultTimeout = System.getProperty("mservice.consumer.readTimeout", "580000");
            }
            for (Result row : retunList) {
                RpcConfigInfo rpcConfigInfo = new RpcConfigInfo();
                String apiName = row.getString("fapiname");
                String timeout = row.getString("ftimeout");
                Date date = row.getDate("fupdatetime");
                rpcConfigInfo.setApiName(apiName);
                rpcConfigInfo.setAppId(row.getString("fappid"));
                // An empty stored timeout, including a null from the left join, is shown as the
                // default instead.
                rpcConfigInfo.setTimeout((StringUtils.isNotEmpty(timeout) ? timeout : defaultTimeout));
                rpcConfigInfo.setUpdateTime(date);
                resultList.add(rpcConfigInfo);
            }
            // The page is re-sorted in memory by update time, newest first, after it has been
            // fetched.
            dateSort(resultList);
            returnMap.put("rpcConfigList", resultList);
            returnMap.put("total", totalRows);
            response.setCode(0);
            response.setData(returnMap);
            addOpLog(exchange, requestType);
        } catch (Exception e) {
            log.error("RPC超时配置查询异常,异常信息:", e);
            response.setCode(-1);
            response.setMsg(LangRes.get("RpcConfigHandler_1", "Query exception, exception information: " + e.getMessage()));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * List排序
     */
    private void dateSort(List<RpcConfigInfo> list) {
        list.sort((o1, o2) -> {
            Long time1;
            if (o1.getUpdateTime() == null) {
                time1 = 0L;
            } else {
                time1 = o1.getUpdateTime().getTime();
            }
            Long time2;
            if (o2.getUpdateTime() == null) {
                time2 = 0L;
            } else {
                time2 = o2.getUpdateTime().getTime();
            }
            if (time2 > time1) {
                return 1;
            }
            if (time2 < time1) {
                return -1;
            }
            return 0;
        });
    }

    /**
     * 查询RPC超时配置条数
     */
    private int getTotalRows(String queryApiName, boolean isAppSplit) {
        StringBuilder querySqlBuilder = new StringBuilder();
        String querySql = null;
        DBRequest dbRequest = new DBRequest();
        List<Object> queryList = new ArrayList<>(3);
        if (StringUtils.isEmpty(queryApiName)) {
            querySql = querySqlBuilder
                    .append("select count(1) total ")
                    .append("from t_monitor_api_metadata a where a.fclustername = ? and a.ftype = ? ")
                    .append(isAppSplit ? "and a.fappid !=' '" : "and (a.fappid =' ' or a.fappid = 'qing')")
                    .toString();
            Collections.addAll(queryList, new String[]{Instance.getClusterName(), MserviceAssemblyConfig.MSERVICE_RPC_TYPE});
        } else {
            querySql = querySqlBuilder
                    .append("select count(1) total ")
                    .append("from t_monitor_api_metadata a where a.fclustername = ? and a.ftype = ? and a.fapiname like ? ")
                    .append(isAppSplit ? "and a.fappid !=' '" : "and (a.fappid =' ' or a.fappid = 'qing')")
                    .toString();

            Collections.addAll(queryList, new String[]{Instance.getClusterName(),
                    MserviceAssemblyConfig.MSERVICE_RPC_TYPE,
                    '%' + queryApiName + '%'});
        }
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));

        List<Result> retunList = MetadataFactory.getStatement().executeQuery(dbRequest);
        return Integer.parseInt(retunList.get(0).getString("total"));
    }

    /**
     * Saves one API's timeout. A null appId becomes an empty string in all three statements. The
     * DBRequest bundles a lookup by cluster, appId and apiName with matching insert and update
     * statements. If execute reports failure, the method returns without pushing anything. On
     * success, the timeout goes to RpcConfigManager's config service under appId.apiName, or under
     * apiName alone when appId is empty; for example, appId "fi" and apiName "Query" give
     * "fi.Query".
     */
    private void updateRpcConfigInfo(RpcConfigInfo rpcConfigInfo) throws Exception {
        DBRequest dbRequest = new DBRequest();
        String apiName = rpcConfigInfo.getApiName();
        String appId = (rpcConfigInfo.getAppId() == null ? "" : rpcConfigInfo.getAppId());
        String querySql = "select fid from t_monitor_rpc_config where fclustername = ? and fappid = ? and fapiname = ?";
        List<Object> queryList = new ArrayList<>(3);
        Collections.addAll(queryList, new String[]{Instance.getClusterName(), appId, apiName});

        String insertSql = "insert into t_monitor_rpc_config values(?,?,?,?,?,?)";
        List<Object> insertList = new ArrayList<>(6);
        Collections.addAll(insertList, new Serializable[]{ID.genLongId(), Instance.getClusterName(), appId, apiName, rpcConfigInfo.getTimeout(), LocalDateTime.now()});

        String updateSql = "update t_monitor_rpc_config set ftimeout= ?,fupdatetime = ? where fclustername = ? and fappid = ? and fapiname = ?";
        List<Object> updateList = new ArrayList<>(5);
        Collections.addAll(updateList, new Serializable[]{rpcConfigInfo.getTimeout(), LocalDateTime.now(),
                Instance.getClusterName(), appId, rpcConfigInfo.getApiName()});

        dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList))
                .setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList))
                .setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));

        boolean flag = MetadataFactory.getStatement().execute(dbRequest);
        if (!flag) {
            return;
        }

        String childrenPath = null;
        StringBuilder sb = new StringBuilder();
        if (StringUtils.isNotEmpty(appId)) {
            childrenPath = sb.append(appId).append(".").append(rpcConfigInfo.getApiName()).toString();
        } else {
            childrenPath = sb.append(rpcConfigInfo.getApiName()).toString();
        }
        RpcConfigManager.getEyeConfigService().saveConfig(childrenPath, rpcConfigInfo.getTimeout()) ;

    }

    /**
     * Only type 2 requests are logged, and they are logged as edits; plain listing leaves no
     * entry.
     */
    private void addOpLog(HttpExchange exchange, int requestType) {
        if (requestType == 2) {
            OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("RpcConfigHandler_2", "超时设置"), LangRes.get("RpcConfigHandler_5", "修改超时时间"));
        }
    }
}
