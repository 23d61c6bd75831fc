package kd.bos.eye.api.thread.entity;

/**
 * One cluster node as the node registry describes it. The host ip and host monitor port fall back
 * to ip and monitorPort when unset.
 */
public class NodeInfo {

    private String instanceId;
    private String appName;
    private String ip;
    private String monitorPort;
    private String hostIp;
    private String hostMonitorPort;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMonitorPort() {
        return monitorPort;
    }

    public void setMonitorPort(String monitorPort) {
        this.monitorPort = monitorPort;
    }

    public String getHostIp() {
        return hostIp == null ? ip : hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    public String getHostMonitorPort() {
        return hostMonitorPort == null ? monitorPort : hostMonitorPort;
    }

    public void setHostMonitorPort(String hostMonitorPort) {
        this.hostMonitorPort = hostMonitorPort;
    }
}
