// Stand-in for the hosting platform's node registry: the host state's "nodes", keyed by instance id.
package kd.bos.framework.instance;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.HostState;

public class ClusterInstances {
    public static Map<String, String> getAllOriginNodesString() {
        JSONArray nodes = HostState.array("nodes");
        Map<String, String> map = new LinkedHashMap<>();
        synchronized (nodes) {
            for (Object node : nodes) {
                map.put(((JSONObject) node).getString("instanceId"), ((JSONObject) node).toJSONString());
            }
        }
        return map;
    }

    public static boolean removeNode(String instanceId) {
        JSONArray nodes = HostState.array("nodes");
        synchronized (nodes) {
            return nodes.removeIf(node -> instanceId.equals(((JSONObject) node).getString("instanceId")));
        }
    }
}
