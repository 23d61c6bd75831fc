package kd.bos.eye.config;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.service.EyeServerService;
import kd.bos.instance.Instance;
import kd.bos.util.NetAddressUtils;

public class EyeConfig {

    /**
     * This node as the cluster lists it; when it is not listed, its local ip and monitor port.
     */
    public static EyeNodeInfo getNodeInfo() {
        for (EyeNodeInfo node : EyeServerService.getAllEyeNodes()) {
            if (Instance.getInstanceId().equals(node.getInstanceId())) {
                return node;
            }
        }
        EyeNodeInfo node = new EyeNodeInfo();
        node.setClusterName(Instance.getClusterName());
        node.setAppName(Instance.getAppName());
        node.setInstanceId(Instance.getInstanceId());
        node.setIp(NetAddressUtils.getLocalIpAddress());
        node.setMonitorPort(System.getProperty("EYE_HTTP_PORT", "9999"));
        return node;
    }
}
