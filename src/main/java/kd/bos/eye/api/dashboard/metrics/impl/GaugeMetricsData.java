/*
 * Turns a metric name and a time range into a series of (start time, value) points by cutting the
 * range into step-second buckets and asking one source per bucket. The text after the last dot of
 * the name picks the figure: a slow-query type, an alarm level, or one of totalRequest, totalRt,
 * avgRt and qps from the report storage.
 */
package kd.bos.eye.api.dashboard.metrics.impl;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.dao.IQueryEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.log.LogQueryFactory;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;

/**
 * Chart data of the gauges listed in metrics.json, one value per step of the range (default: the
 * last 10 minutes by minute). kd.metrics.api.* read the API-call reports, kd.metrics.slowQuery.count.*
 * count SlowLogger records and kd.metrics.alarm.count.* count the alarm records of that level.
 */
public class GaugeMetricsData implements IMetricsData {

    private static final long DEFAULT_RANGE_MS = 10 * 60 * 1000L;
    private static final int DEFAULT_STEP_SECONDS = 60;
    private static final String SLOW_PREFIX = "kd.metrics.slowQuery.count.";
    private static final String ALARM_PREFIX = "kd.metrics.alarm.count.";

    @Override
    public BaseChartData query(BaseQueryParameter parameter) {
        long end = parameter.getEndTime() == null ? System.currentTimeMillis() : parameter.getEndTime();
        // Start defaults relative to end, so with neither given the range is the ten minutes
        // before now.
        long start = parameter.getStartTime() == null ? end - DEFAULT_RANGE_MS : parameter.getStartTime();
        int step = parameter.getStep() == null ? DEFAULT_STEP_SECONDS : parameter.getStep();
        // With a zero step the loop would never advance, and with a negative one it would move
        // backwards forever.
        if (step <= 0) {
            throw new IllegalArgumentException("step must be positive: " + step);
        }
        BaseChartData data = new BaseChartData();
        // Each bucket's to is one ms before the next start, and the last bucket is cut at end.
        // Example: start 0, end 150000, step 60 gives [0,59999], [60000,119999] and
        // [120000,149999].
        for (long from = start; from < end; from += step * 1000L) {
            long to = Math.min(from + step * 1000L, end) - 1;
            data.getTimes().add(from);
            data.getValues().add(value(parameter.getMetrics(), new Date(from), new Date(to), parameter.getIp(), step));
        }
        return data;
    }

    private double value(String metrics, Date from, Date to, String ip, int step) {
        // For example, kd.metrics.api.avgRt gives avgRt.
        String kind = metrics.substring(metrics.lastIndexOf('.') + 1);
        if (metrics.startsWith(SLOW_PREFIX)) {
            Map<String, String> condition = new HashMap<>();
            condition.put("className", "kd.bos.slowlog.SlowLogger");
            // The sql kind maps to JDBC; any other kind is upper-cased, e.g. kind abc gives
            // SlowLogger-ABC.
            condition.put("slowQueryType", "SlowLogger-" + ("sql".equals(kind) ? "JDBC" : kind.toUpperCase(Locale.ENGLISH)));
            if (ip != null) {
                condition.put("ip", ip);
            }
            return LogQueryFactory.getLogQuery().countLogQuery(from, to, condition);
        }
        if (metrics.startsWith(ALARM_PREFIX)) {
            return alarmCount(kind.toUpperCase(Locale.ENGLISH), from, to);
        }
        ArmorCondition condition = new ArmorCondition();
        condition.setIp(ip);
        condition.setStart(from);
        condition.setEnd(to);
        IQueryEsDao dao = new IQueryEsDaoImpl();
        // The request total is fetched first for every api kind, since avgRt and qps are derived
        // from it.
        double requests = dao.queryTotalRequest(condition);
        switch (kind) {
            case "totalRequest":
                return requests;
            case "totalRt":
                return dao.queryTotalRt(condition);
            case "avgRt":
                // Zero requests give 0 here; in double arithmetic 0/0 would otherwise give NaN.
                return requests == 0 ? 0 : dao.queryTotalRt(condition) / requests;
            case "qps":
                // Example: 300 requests in a 60-second step give 5.
                return requests / step;
            default:
                // An unknown api kind throws, which ends the whole query and not just this bucket.
                throw new IllegalArgumentException("unknown metrics " + metrics);
        }
    }

    private double alarmCount(String level, Date from, Date to) {
        // fip holds the instance id of the alarm record, not an ip, so the ip parameter does not apply
        String sql = "select count(*) as num from t_monitor_alarm_record where flevel = ? and fcreatetime between ? and ?";
        List<Object> params = Arrays.asList(level, from, to);
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest(sql, params));
        // count(*) returns a single row; its long is widened to double.
        return MetadataFactory.getStatement().executeQuery(request).get(0).getLong("num");
    }
}
