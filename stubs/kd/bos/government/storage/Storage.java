// Stand-in for the hosting platform's report storage (Elasticsearch in production): queries the host state's records in memory.
package kd.bos.government.storage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.launcher.HostState;

import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.search.SearchHit;

/**
 * Records live in host state arrays: "reports" (API-call reports: time, ip, instanceId, appName,
 * tenantId, resource, count: calls, rt: their average response time in ms, pass, block, exception: calls passed,
 * blocked, failed), "traces" and "logs" (time, ip, className,
 * slowQueryType, level, message, ...). "time" is epoch milliseconds or "yyyy-MM-dd HH:mm:ss[.SSS]".
 */
public class Storage {

    public static final String REPORTS = "reports";
    public static final String TRACES = "traces";
    public static final String LOGS = "logs";

    /** Records of the array whose time lies in [from, to] and whose fields equal every non-null filter value. */
    public List<JSONObject> query(String key, Date from, Date to, Map<String, ?> filter) {
        JSONArray array = HostState.array(key);
        List<JSONObject> result = new ArrayList<>();
        synchronized (array) {
            for (Object o : array) {
                JSONObject record = (JSONObject) o;
                long time = timeOf(record);
                if ((from != null && time < from.getTime()) || (to != null && time > to.getTime())) {
                    continue;
                }
                if (matches(record, filter)) {
                    result.add(record);
                }
            }
        }
        return result;
    }

    /** Traces in [from, to] matching the params traceId, appName, serviceName, ip, tenantId: "list" (SearchHit[]) and "total". */
    public Map<String, Object> traceList(Date from, Date to, Map<String, String> params) {
        Map<String, String> filter = new HashMap<>();
        for (String k : new String[]{"traceId", "appName", "serviceName", "ip", "tenantId"}) {
            filter.put(k, params.get(k));
        }
        List<JSONObject> traces = query(TRACES, from, to, filter);
        SearchHit[] hits = new SearchHit[traces.size()];
        for (int i = 0; i < hits.length; i++) {
            hits[i] = new SearchHit(i, traces.get(i).getString("traceId"), null, null, null)
                    .sourceRef(new BytesArray(traces.get(i).toJSONString()));
        }
        Map<String, Object> map = new HashMap<>();
        map.put("list", hits);
        map.put("total", hits.length);
        return map;
    }

    /** Sum over the records of query() of the product of the numeric fields (a missing one counts 0). */
    public double sum(String key, Date from, Date to, Map<String, ?> filter, String... fields) {
        double sum = 0;
        for (JSONObject record : query(key, from, to, filter)) {
            double product = 1;
            for (String field : fields) {
                product *= record.getDoubleValue(field);
            }
            sum += product;
        }
        return sum;
    }

    private static boolean matches(JSONObject record, Map<String, ?> filter) {
        if (filter == null) {
            return true;
        }
        for (Map.Entry<String, ?> e : filter.entrySet()) {
            if (e.getValue() != null && !String.valueOf(e.getValue()).equals(record.getString(e.getKey()))) {
                return false;
            }
        }
        return true;
    }

    private static long timeOf(JSONObject record) {
        Object time = record.get("time");
        if (time instanceof Number) {
            return ((Number) time).longValue();
        }
        String text = String.valueOf(time);
        try {
            return new SimpleDateFormat(text.length() > 19 ? "yyyy-MM-dd HH:mm:ss.SSS" : "yyyy-MM-dd HH:mm:ss").parse(text).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * API-call reports of the window (params startDate, endDate) for the given tenantId, appName and
     * instanceId (when set) whose resource contains params "resource", summed per resource:
     * totalQps, passQps, blockQps, exceptionQps (per second of the window) and avgRt (weighted by count).
     */
    public Map<String, Map<String, Object>> queryArmorLinkData(Map<String, Object> params) {
        Date from = (Date) params.get("startDate");
        Date to = (Date) params.get("endDate");
        Map<String, Object> filter = new HashMap<>(4);
        for (String key : new String[]{"tenantId", "appName", "instanceId"}) {
            Object value = params.get(key);
            if (value != null && !"".equals(value)) {
                filter.put(key, value);
            }
        }
        String search = (String) params.get("resource");
        Map<String, double[]> sums = new HashMap<>();
        for (JSONObject report : query(REPORTS, from, to, filter)) {
            String resource = report.getString("resource");
            if (resource == null || (search != null && !resource.contains(search))) {
                continue;
            }
            double[] s = sums.computeIfAbsent(resource, k -> new double[5]);
            double count = report.getDoubleValue("count");
            s[0] += count;
            s[1] += report.getDoubleValue("pass");
            s[2] += report.getDoubleValue("block");
            s[3] += report.getDoubleValue("exception");
            s[4] += report.getDoubleValue("rt") * count;
        }
        double seconds = Math.max(1, (to.getTime() - from.getTime()) / 1000.0);
        Map<String, Map<String, Object>> result = new HashMap<>(sums.size());
        for (Map.Entry<String, double[]> e : sums.entrySet()) {
            double[] s = e.getValue();
            Map<String, Object> row = new HashMap<>(8);
            row.put("totalQps", s[0] / seconds);
            row.put("passQps", s[1] / seconds);
            row.put("blockQps", s[2] / seconds);
            row.put("exceptionQps", s[3] / seconds);
            row.put("avgRt", s[0] == 0 ? 0 : s[4] / s[0]);
            result.put(e.getKey(), row);
        }
        return result;
    }
}
