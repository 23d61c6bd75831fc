/*
 * Serves an HTTP endpoint that returns the known monitor nodes and the current cluster name as a
 * JSON ApiResponse. Nodes come from EyeServerService and are sorted by app name, then by start
 * timestamp. Any failure produces code 1 with the exception's message and null data, and that
 * response is still written as JSON.
 */
package kd.bos.eye.api.appinfo;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.service.EyeServerService;
import kd.bos.eye.util.ApiResponse;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

public class AppInfoApiHandler extends AbstractHttpHandler {
    public static final OpLogger OPLOGGER = OpLogManager.getLogger();
    
    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse response = new ApiResponse();

        try {
            List<EyeNodeInfo> serverNodes = getSortedNodeInfos();
            String clusterName = Instance.getClusterName();
            response.setCode(0);
            response.setMsg("success");
            // The payload has two entries: appNameList holds the sorted node beans and clusterName
            // holds the current cluster name.
            Map data = new HashMap<>(8);
            data.put("appNameList", serverNodes);
            data.put("clusterName", clusterName);
            response.setData(data);
        } catch (Exception e) {
            response.setCode(1);
            response.setMsg(e.getMessage());
            response.setData(null);
        }

        // This runs on both the success and the failure path, so the client always receives an
        // ApiResponse body.
        String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }

    private List<EyeNodeInfo> getSortedNodeInfos() {
        List<EyeNodeInfo> list = EyeServerService.getAllEyeNodes();
        try {
            // Comparator.comparing throws NullPointerException on a null appName. That exception
            // is wrapped below and reaches the client as code 1 with the message "Get monitor node
            // error".
            Comparator<EyeNodeInfo> byAppName = Comparator.comparing(EyeNodeInfo::getAppName);
            Comparator<EyeNodeInfo> byStartTime = Comparator.comparing(EyeNodeInfo::getStartTimestamp);
            // Sorts the list returned by getAllEyeNodes in place; if that list cannot be modified,
            // the resulting exception also ends in the catch below.
            list.sort(byAppName.thenComparing(byStartTime));
            return list;
        } catch (Exception er) {
            throw new RuntimeException("Get monitor node error", er);
        }
    }
}
