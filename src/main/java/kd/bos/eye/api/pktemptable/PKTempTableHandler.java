/*
 * Serves an HTTP endpoint that reports the configuration and metrics of the primary-key temporary
 * table pool. handle0 reads the "opt" parameter, picks a handler from mapping (checkNewVersion or
 * queryMetric) and falls back to queryMetric for any other or missing value, then writes the
 * result as JSON. With browser=true, queryMetric adds a localized list of configuration rows.
 * Without cluster=true it returns only this instance's metric from the in-process MXBean. With
 * cluster=true it gathers one metric per cluster node: the local node is read directly and the
 * others over HTTP, and nodes that fail are left out, so the list can be shorter than the node
 * list.
 */
package kd.bos.eye.api.pktemptable;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.pktemptable.config.PKTempTableConfig;
import kd.bos.db.pktemptable.metric.PKTempTableConfigSnapshot;
import kd.bos.db.pktemptable.metric.PKTempTableMXBeanImpl;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.service.ClusterService;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.eye.util.EyeUrlUtils;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PKTempTableHandler extends AbstractHttpHandler {
    private static final Logger log = LoggerFactory.getLogger(PKTempTableHandler.class);

    private final ClusterService clusterService;
    /**
     * Used only to parse JSON responses returned by other nodes.
     */
    private final ObjectMapper objectMapper;

    /**
     * Keys are "opt" parameter values. The map is filled in the constructor and only read
     * afterwards.
     */
    private final Map<String, Handle<ApiResponse<?>>> mapping;
    private final Handle<ApiResponse<?>> defaultHandle;

    /**
     * One request handler: it receives the exchange and returns the object that handle0
     * serializes.
     */
    @FunctionalInterface
    interface Handle<T> {
        T doHandle(HttpExchange exchange);
    }

    public PKTempTableHandler() {
        this.clusterService = ClusterService.getInstance();
        objectMapper = new ObjectMapper();
        this.mapping = new HashMap<>();
        defaultHandle = this::queryMetric;
        this.mapping.put("checkVersion", this::checkNewVersion);
        this.mapping.put("queryMetric", this::queryMetric);
    }

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = getParams(exchange, false);
        String opt = params.get("opt");
        // A missing opt means get(null), which a HashMap answers with null. For example, both
        // opt=foo and no opt at all end in queryMetric.
        Handle<?> handle = mapping.get(opt);
        if(handle == null) {
            handle = defaultHandle;
        }
        writeJson(JSONUtils.toString(handle.doHandle(exchange)), exchange);
    }

    /**
     * Builds display rows of localized label, configuration key and current value from one
     * snapshot of the MXBean configuration, so all values come from the same read. Rows appear in
     * the order they are added here.
     */
    private List<PKTempTableConfigVO> getConfigList() {
        PKTempTableConfigSnapshot config = PKTempTableMXBeanImpl.getInstance().getConfig();

        List<PKTempTableConfigVO> voList = new ArrayList<>(16);
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_1", "Enable Performance Statistics"), "db.temptable.metric", config.isMetric()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_2", "Enable Temporary Table Reuse"), "db.temptable.reuse", config.isReuse()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_3", "Temporary Table Pool Size"), "db.temptable.table_size", config.getTableSize()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_4", "Maximum Temporary Tables in the Pool"), "db.temptable.max_table_size", config.getMaxTableSize()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_5", "BigString Temporary Table Pool Size"), "db.temptable.big_string_table_size", config.getBigStringTableSize()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_6", "Create Temporary Table Threads"), "db.temptable.produce_thread_count", config.getProduceThreadCount()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_7", "Reuse Temporary Table Threads"), "db.temptable.reuse_thread_count", config.getReuseThreadCount()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_8", "Temporary Table Borrow Timeout (Minutes)"), "db.temptable.table_use_timeout_minute", config.getTableUseTimeoutMinute()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_9", "BigString Temporary Table Field Length"), "db.temptable.big_string_length", config.getBigStringLength()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_10", "Temporary Table Timeout Cleanup Time (Minutes)"), "db.temptable.table_clear_timeout_minute", config.getTableClearTimeoutMinute()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_11", "MySQL using Memory Engine"), "db.temptable.mysql_use_memory_engine", config.isMysqlUseMemoryEngine()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_12", "MySQL using LoadDataInfile"), "db.temptable.mysql_use_load_infile", config.isMysqlUseLoadInfile()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_13", "Temporary Table Index"), "db.temptable.with_index", config.isTempWithIndex()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_14", "Check if the table exists (recommended to enable only in development environment)"), "db.temptable.always_valid", config.isAlwaysValid()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_15", "Trace Exception Logs"), "db.temptable.log_runtime_exception", config.isLogRuntimeException()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_16", "Record Insert Data Stack Threshold"), "db.temptable.log_stack_threshold", config.getLogStackThreshold()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_17", "Enable Primary Key Index"), "db.temptable.table_create_with_pk", config.isTableCreateWithPk()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_18", "Drop Table Retry Interval (Seconds)"), "db.temptable.drop_retry_timeout_minute", config.getDropRetryTimeoutMinute()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_19", "SQLServer Enable Bulk"), "db.temptable.sql_server_use_bulk", config.isSqlServerUseBulk()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_20", "Enable Transaction-Scoped Temporary Table Reuse"), "db.temptable.tx_temptable_reuse", config.isTxTempTableReuse()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_21", "Maximum Number of Temporary Tables in a Transaction"), "db.temptable.tx_temptable_maxsize", config.getTxTempTableMaxSize()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_22", "Transaction-Scoped Temporary Table Cleanup Data Threshold"), "db.temptable.tx_temptable_clean_threshold", config.getTxTempTableCleanThreshold()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_23", "Table Timeout Cleanup Time (Seconds)"), "db.temptable.drop_timeout_second", config.getDropTimeoutSecond()));
        voList.add(new PKTempTableConfigVO(LangRes.get("PKTempTableHandler_24", "Truncate Table Timeout Time (Seconds)"), "db.temptable.truncate_timeout_second", config.getTruncateTimeoutSecond()));

        return voList;
    }

    /**
     * Visits nodes in the order returned by getSortedNodeInfo, so the metric list keeps that
     * order, minus any node for which get returned null.
     */
    private void requestAndMerge(HttpExchange exchange, ApiResponse<PKTempTableResponseData> response) {
        ArrayList<EyeNodeInfo> nodes = clusterService.getSortedNodeInfo();
        List<PKTempTableResponseMetricVO> metrics = new ArrayList<>(nodes.size());
        // The same relative path is appended to each node's monitor URL in get.
        String path = EyeUrlUtils.getHomeUrl(exchange, null) + "pktemptable/";
        for (EyeNodeInfo node : nodes) {
            PKTempTableResponseMetricVO vo = get(path, node);
            if (vo != null) {
                metrics.add(vo);
            }
        }
        response.getData().setMetric(metrics);
    }

    private PKTempTableResponseMetricVO get(String path, EyeNodeInfo node) {
        // Instance ids are compared ignoring case. The local node is answered from its own MXBean
        // instead of making an HTTP call to itself.
        if (node.getInstanceId().equalsIgnoreCase(Instance.getInstanceId())) {
            return PKTempTableResponseMetricVO.ofMXBean(Instance.getInstanceId(), PKTempTableMXBeanImpl.getInstance());
        }
        try {
            HashMap<String, String> proxyHeader = new HashMap<>();
            // Attaches the header key and value defined by EyeProxyHandler to the outgoing
            // request.
            proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
            String url = node.getMonitorUrl(false) + path;
            String response = EyeHttpClients.get(url, proxyHeader, 500, 1000);
            try {
                // The URL carries no query string, so a node serving this handler falls through to
                // queryMetric without cluster and answers with a list holding only its own metric;
                // that is why only element 0 is taken.
                ApiResponse<PKTempTableResponseData> rsp = objectMapper.readValue(response, new TypeReference<ApiResponse<PKTempTableResponseData>>(){});
                // A non-zero code from the remote node is logged with the URL and message, and the
                // node is skipped.
                if (rsp.getCode() != 0) {
                    log.warn("Monitor to get node:{} pktemptable metric fail;requestUrl={} , msg={}", node.getInstanceId(), url, rsp.getMsg());
                    return null;
                } else {
                    return rsp.getData().getMetric().get(0);
                }
            } catch (Exception ex) {
                // Any parse failure, including a response without data or with an empty metric
                // list, drops this node from the result.
                log.warn("Monitor to get node:{} pktemptable metric fail,parse response fail.", node.getInstanceId());
                return null;
            }
        } catch (Exception e) {
            // Transport errors from the HTTP call drop the node without logging.
            return null;
        }
    }

    /**
     * Wraps the PKTempTableConfig.isNewVersion flag in a map under the key "newVersion".
     */
    private ApiResponse<Map<String, Boolean>> checkNewVersion(HttpExchange exchange) {
        ApiResponse<Map<String, Boolean>> response = new ApiResponse<>();
        Map<String, Boolean> result = new HashMap<>(8);
        result.put("newVersion", PKTempTableConfig.isNewVersion());
        response.setData(result);
        return response;
    }

    private ApiResponse<PKTempTableResponseData> queryMetric(HttpExchange exchange) {
        Map<String, String> params = getParams(exchange, false);
        // Only a case-insensitive "true" enables a flag. For example, cluster=TRUE merges all
        // nodes, while cluster=yes or a missing parameter returns the local metric only.
        boolean cluster = "true".equalsIgnoreCase(params.get("cluster"));
        boolean browser = "true".equalsIgnoreCase(params.get("browser"));
        ApiResponse<PKTempTableResponseData> response = new ApiResponse<>();
        PKTempTableResponseData data = new PKTempTableResponseData();
        response.setData(data);
        // Configs stay unset unless browser=true. Node-to-node calls send no parameters, so they
        // never carry the configuration list.
        if (browser) {
            data.setConfigs(getConfigList());
        }
        if (cluster) {
            requestAndMerge(exchange, response);
        } else {
            // Single-element list holding only this instance's metric.
            data.setMetric(
                    Lists.newArrayList(PKTempTableResponseMetricVO.ofMXBean(Instance.getInstanceId(),
                            PKTempTableMXBeanImpl.getInstance()))
            );
        }
        return response;
    }
}
