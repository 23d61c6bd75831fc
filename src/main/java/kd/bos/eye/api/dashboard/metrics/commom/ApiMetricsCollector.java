/*
 * Registers gauges in MetricSystem for request totals, response times, QPS, slow-query counts and
 * alarm counts on the local node. Each gauge callback reads a value either from the Elasticsearch
 * DAO, the log query service or the monitor alarm table. The result is cached in the shared static
 * recordMap under a per-metric key. isNeedQuery decides, from that cache and a configurable
 * interval, whether a callback queries again or returns the cached value. This caps how often the
 * backends are hit, however often the gauges are read.
 */
package kd.bos.eye.api.dashboard.metrics.commom;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.dashboard.metrics.dao.IQueryEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.dashboard.metrics.impl.IQueryEsDaoImpl;
import kd.bos.eye.api.log.LogQuery;
import kd.bos.eye.api.log.LogQueryFactory;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;
import kd.bos.metric.MetricSystem;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

public class ApiMetricsCollector {

    /**
     * Length of the look-back window, in seconds, for each query. It is also the divisor that
     * turns a request total into QPS.
     */
    private static int INTERVAL_SECONDS = 12;
    /**
     * Default minimum age, in seconds, of a cached value before it is queried again. It is used
     * when the property named below is not set.
     */
    private static long LIMIT_INTERVAL_SECONDS = 20;
    private static final String API_METRICS_LIMIT_INTERVAL="gov.reporter.apimetric.interval";
    //是否开启告警指标收集
    private static final String ALARM_COUNT_METRIC_ENABLE = "gov.reporter.alarmmetric.enable";
    /*保存上次获取的值*/
    private static ConcurrentHashMap<String, LastRecord> recordMap = new ConcurrentHashMap<>();

    private static final String SLOW_TYPE_KEY = "slowQueryType";
    private static final String SLOW_CLASS = "kd.bos.slowlog.SlowLogger";
    private static final String CLASS_NAME = "className";

    public static  void registerApiMetrics() {
        MetricSystem.registerGauge("kd.metrics.api.totalRequest",()->totalRequest());
        MetricSystem.registerGauge("kd.metrics.api.totalRt",()->totalRt());
        MetricSystem.registerGauge("kd.metrics.api.avgRt",()->avgRt());
        MetricSystem.registerGauge("kd.metrics.api.qps",()->qps());
        //慢查询统计
        MetricSystem.registerGauge("kd.metrics.slowQuery.count.web",()->slowQueryCount("web"));
        MetricSystem.registerGauge("kd.metrics.slowQuery.count.rpc",()->slowQueryCount("rpc"));
        MetricSystem.registerGauge("kd.metrics.slowQuery.count.sql",()->slowQueryCount("sql"));
        //内置告警统计
        MetricSystem.registerGauge("kd.metrics.alarm.count.low", () -> alarmCount("LOW"));
        MetricSystem.registerGauge("kd.metrics.alarm.count.serious", () -> alarmCount("SERIOUS"));
        MetricSystem.registerGauge("kd.metrics.alarm.count.disaster", () -> alarmCount("DISASTER"));
    }

    private static long totalRequest(){
        long data = 0;
        String key = "totalRequest";
        if(!isNeedQuery(key)){
            data = recordMap.get(key).getVal();
        }else {
            IQueryEsDao dao = new IQueryEsDaoImpl();
            Double total = dao.queryTotalRequest(createCondition());
            data = Math.round(total);
            // The stored timestamp starts the caching interval. Calls to this gauge within that
            // interval return the stored value.
            recordMap.put(key, new LastRecord(System.currentTimeMillis(),(int)data));
        }
        return  data;
    }

    private static long totalRt(){
        long data = 0;
        String key = "totalRt";
        if(!isNeedQuery(key)){
            data = recordMap.get(key).getVal();
        }else {
            IQueryEsDao dao = new IQueryEsDaoImpl();
            Double total = dao.queryTotalRt(createCondition());
            data = Math.round(total);
            recordMap.put(key, new LastRecord(System.currentTimeMillis(),(int)data));
        }
        return  data;
    }

    private static long avgRt(){
        long data = 0;
        String key = "avgRt";
        if(!isNeedQuery(key)){
            data = recordMap.get(key).getVal();
        }else {
            long totalReq = totalRequest();
            // Both inputs come through their own cached methods, so each may be a value stored
            // earlier. Integer division truncates: a totalRt of 4600 and a totalReq of 300 give
            // 15.
            data = totalReq == 0 ? 0: totalRt() / totalReq;
            recordMap.put(key, new LastRecord(System.currentTimeMillis(),(int)data));
        }
        return  data;
    }

    private static long qps(){
        long data = 0;
        String key = "qps";
        if(!isNeedQuery(key)){
            data = recordMap.get(key).getVal();
        }else {
            // A total of 600 requests over the 12-second window gives 50. A total below 12 gives
            // 0.
            data = totalRequest()/INTERVAL_SECONDS;
            recordMap.put(key, new LastRecord(System.currentTimeMillis(),(int)data));
        }
        return  data;
    }

    /**
     * Covers the last INTERVAL_SECONDS up to now, filtered to this node's local IP address.
     */
    private static ArmorCondition createCondition(){
        String ip = NetAddressUtils.getLocalIpAddress();
        ArmorCondition condition = new ArmorCondition();
        condition.setIp(ip);
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, -INTERVAL_SECONDS);
        condition.setStart(calendar.getTime());
        condition.setEnd(new Date());
        return condition;
    }

    /**
     * Returns 0 without caching when no database is configured.
     */
    private static long slowQueryCount(String type){
        if(!DBHelper.dbIsConfigured()) {
            return 0;
        }
        int count = 0;
        if(isNeedQuery(type)){
            String ip = NetAddressUtils.getLocalIpAddress();
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.SECOND, -INTERVAL_SECONDS);
            Map<String, String> condition = new HashMap<>();
            if(StringUtils.isNotEmpty(type)) {
                // Matching is case-insensitive for the three known types. Any other non-empty type
                // is used verbatim as the slow-query type.
                if ("web".equals(type.toLowerCase(Locale.ENGLISH))) {
                    condition.put(SLOW_TYPE_KEY, "SlowLogger-WEB");
                } else if ("rpc".equals(type.toLowerCase(Locale.ENGLISH))) {
                    condition.put(SLOW_TYPE_KEY, "SlowLogger-RPC");
                } else if ("sql".equals(type.toLowerCase(Locale.ENGLISH))) {
                    condition.put(SLOW_TYPE_KEY, "SlowLogger-JDBC");
                }else {
                    condition.put(SLOW_TYPE_KEY, type);
                }
            }
            if(StringUtils.isNotEmpty(ip)) {
                condition.put("ip", ip);
            }
            condition.put(CLASS_NAME, SLOW_CLASS);
            LogQuery query = LogQueryFactory.getLogQuery();
            count = query.countLogQuery(calendar.getTime(), new Date(), condition);
            // The cache key is the type string exactly as passed, not its lower-cased form.
            recordMap.put(type, new LastRecord(System.currentTimeMillis(),count));
        }else {
            count = recordMap.get(type).getVal();
        }
        return count;
    }

    private static boolean alarmCollectorEnable(){
        return "true".equals(System.getProperty(ALARM_COUNT_METRIC_ENABLE, "false"));
    }

    /**
     * Alarm counts are collected only when the database is configured and the system property is
     * exactly "true"; otherwise the result is 0.
     */
    private static long alarmCount(String type){
        if(!DBHelper.dbIsConfigured() || !alarmCollectorEnable()) {
            return 0;
        }

        long data = 0;
        if(!isNeedQuery(type)){
            data = recordMap.get(type).getVal();
        }else {
            try {
                // Counts records in state ALARM with the given level whose fip column equals this
                // instance's id.
                String sql = "select count(*) as num from t_monitor_alarm_record where FSTATE = 'ALARM' and flevel ='%s' and fip = '%s'";
                String instanceId = Instance.getInstanceId();

                DBRequest dbRequest = new DBRequest();
                dbRequest.setQueryRequest(new DBRequest.QueryRequest(String.format(sql, type, instanceId), Collections.EMPTY_LIST));
                List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
                // On any exception, data stays 0 and no record is stored, so the next call queries
                // again.
                data = results.get(0).getLong("num");
                recordMap.put(type, new LastRecord(System.currentTimeMillis(),(int)data));
            } catch (Exception e) {
                // 查询数据失败, 默认为0
            }
        }
        return data;
    }




    private static boolean isNeedQuery(String key){
        LastRecord last = recordMap.get(key);
        // The property is read on every call, so a changed value takes effect without
        // re-registering gauges.
        long limit = Long.getLong(API_METRICS_LIMIT_INTERVAL, LIMIT_INTERVAL_SECONDS);
        long currentTime = System.currentTimeMillis();
        // With the default of 20 and a record stored at 1000 ms, a call at 20999 ms uses the cache
        // and a call at 21000 ms queries. A missing record always forces a query.
        return last == null ||  currentTime - last.getLastTimestamp() >= limit * 1000;
    }

    /**
     * The cached value of one metric, together with the time in milliseconds when it was fetched.
     */
    private static class LastRecord {
        private long lastTimestamp;
        private int val;

        public LastRecord(long lastTimestamp, int val) {
            this.lastTimestamp = lastTimestamp;
            this.val = val;
        }

        public long getLastTimestamp() {
            return lastTimestamp;
        }

        public void setLastTimestamp(long lastTimestamp) {
            this.lastTimestamp = lastTimestamp;
        }

        public int getVal() {
            return val;
        }

        public void setVal(int val) {
            this.val = val;
        }
    }


}
