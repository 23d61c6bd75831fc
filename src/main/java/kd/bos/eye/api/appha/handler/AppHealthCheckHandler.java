/*
 * Reports cluster node health for each application as JSON with code, data and msg. checkApp reads
 * ClusterHealth's map from application name to counters keyed by health level. It turns each entry
 * into an AppHealthCheckResult with normal, busy, overload and error counts plus their sum.
 * analyzeAppStatus then sets a warning message. Any exception gives code -1, null data and the
 * exception message.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.eye.api.appha.entity.AppHealthCheckResult;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.mservice.monitor.HealthLevel;
import kd.bos.mservice.monitor.healthmanage.cluster.ClusterHealth;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

public class AppHealthCheckHandler extends AbstractHttpHandler {
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        try {
            response.put("code", 0);
            response.put("data", checkApp());
            response.put("msg","success");
        }catch (Exception e){
            response.put("code", -1);
            response.put("data", null);
            response.put("msg",e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * 获取ClusterHealth信息
     */
    private List<AppHealthCheckResult> checkApp() {
        // Application name mapped to a map from health level number to node count.
        Map<String, Map<Integer, AtomicInteger>> appHealths = ClusterHealth.getClusterApplicationHealth();
        List<AppHealthCheckResult> appHealthCheckResultList
                = new ArrayList<>(appHealths.size());
        if (appHealths != null) {
            appHealths.forEach((appName, levelMap) -> {
                AppHealthCheckResult appHealthCheckResult = new AppHealthCheckResult();
                appHealthCheckResult.setAppName(appName);
                AtomicInteger normal = levelMap.get(HealthLevel.NORMAL.getLevel());
                // A level with no counter counts as 0 nodes.
                int normalInt = normal == null ? 0 : normal.get();
                appHealthCheckResult.setHealthNode(normalInt);
                AtomicInteger busy = levelMap.get(HealthLevel.BUSY.getLevel());
                int busyInt = busy == null ? 0 : busy.get();
                appHealthCheckResult.setBusyNode(busyInt);
                AtomicInteger overload = levelMap.get(HealthLevel.OVERLOAD.getLevel());
                int overloadInt = overload == null ? 0 : overload.get();
                appHealthCheckResult.setOverloadNode(overloadInt);
                AtomicInteger error = levelMap.get(HealthLevel.ERROR.getLevel());
                int errorInt = error == null ? 0 : error.get();
                appHealthCheckResult.setExceptionNode(errorInt);
                // For example, normal 2, busy 1, overload 0 and error 1 give a total of 4.
                appHealthCheckResult.setTotalNode(normalInt + busyInt + overloadInt + errorInt);
                // 添加预警提示语
                analyzeAppStatus(appHealthCheckResult);
                appHealthCheckResultList.add(appHealthCheckResult);
            });
        }

        return appHealthCheckResultList;
    }

    /**
     * 应用状态解析
     * 解析应用的服务节点状态和应用高可用风险，
     * 如有异常返回具体异常信息。
     */
    private void analyzeAppStatus(AppHealthCheckResult appHealthCheckResult) {
        // Exactly one node always gets the high-availability warning, whatever its health.
        if (appHealthCheckResult.getTotalNode() == 1) {
            String warn = LangRes.get("AppHealthCheckHandler_0",
                    "Application {0} has a total of 1 node, " +
                            "and high availability deployment has not been performed.",
                    appHealthCheckResult.getAppName());
            appHealthCheckResult.setWarnMessage(warn);
        } else if (appHealthCheckResult.getHealthNode() <= 1) {
            String warn = LangRes.get("AppHealthCheckHandler_1",
                    "Application {0} has a total of {1} nodes, " +
                            "with {2} nodes experiencing overload or exceptions, " +
                            "and only {3} healthy node. There is a risk.",
                    appHealthCheckResult.getAppName(), appHealthCheckResult.getTotalNode(),
                    appHealthCheckResult.getBusyNode() + appHealthCheckResult.getOverloadNode() + appHealthCheckResult.getExceptionNode(),
                    appHealthCheckResult.getHealthNode());
            appHealthCheckResult.setWarnMessage(warn);
        } else {
            // An empty string, not null, marks an application with no warning.
            appHealthCheckResult.setWarnMessage("");
        }
    }
}
