// Stand-in for the hosting platform's registry manager: unregisters entries of the host state's "services" and "nodes".
package kd.bos.mservice.monitor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.framework.instance.ClusterInstances;
import kd.bos.instance.Instance;
import kd.bos.launcher.HostState;

public class ZkManagerService {

    /** Withdraws this instance's RPC registration (its services lose "rpc"). */
    public static void doUnRegisterRpc() {
        JSONArray services = HostState.array("services");
        synchronized (services) {
            for (Object o : services) {
                JSONObject s = (JSONObject) o;
                if (Instance.getInstanceId().equals(s.getString("instanceId"))) {
                    s.put("rpc", false);
                }
            }
        }
    }

    /** Removes every registered service and node on the host. */
    public static void doUnRegisterMonitor(String host) {
        JSONArray services = HostState.array("services");
        synchronized (services) {
            services.removeIf(o -> host.equals(((JSONObject) o).getString("ip")) || host.equals(((JSONObject) o).getString("hostIp")));
        }
        JSONArray nodes = HostState.array("nodes");
        synchronized (nodes) {
            for (Object o : nodes.toArray()) {
                JSONObject n = (JSONObject) o;
                if (host.equals(n.getString("ip"))) {
                    ClusterInstances.removeNode(n.getString("instanceId"));
                }
            }
        }
    }
}
