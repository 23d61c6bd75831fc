/*
 * Mutable bean describing one monitor node, serialized into API responses. The no-argument
 * constructor stamps the creation time both as epoch milliseconds and as a formatted string, and
 * neither has a setter. Several getters fall back to other fields: hostIp to ip, hostMonitorPort
 * to monitorPort, and showAppName to appName. getMonitorUrl therefore uses the host values when
 * they are set and the plain ip and port otherwise.
 */
package kd.bos.eye.api.appinfo;

import java.text.SimpleDateFormat;
import java.util.Date;

public class EyeNodeInfo {

    private String clusterName;
    private String appName;
    private String showAppName;
    private String configAppName;
    private String instanceId;
    private String ip;
    private String monitorPort;
    private String hostIp;
    private String hostMonitorPort;
    private String webPort;
    private String mservicePort;
    private String hostName;
    private String nodePath;
    /**
     * Used as the secondary sort key after appName when nodes are listed, so nodes of one app
     * appear oldest first.
     */
    private long startTimestamp;
    private String startTime;
    /**
     * Both registration flags start true and only become false through their setters.
     */
    private boolean dubboRegister = true;
    private boolean mqConsumerRegister = true;
    private String[] appIds;
    private String rpcPort;
    private boolean isWebNode;
    private boolean isGateWay;

    public boolean isGateWay() {
        return isGateWay;
    }

    public void setGateWay(boolean gateWay) {
        isGateWay = gateWay;
    }

    public EyeNodeInfo() {
        // The pattern is formatted in the JVM's default time zone. A new formatter is created for
        // each instance, so no formatter is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        startTimestamp = System.currentTimeMillis();
        startTime = format.format(new Date(startTimestamp));
    }

    public boolean isWebNode() {
        return isWebNode;
    }

    public void setWebNode(boolean webNode) {
        isWebNode = webNode;
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getConfigAppName() {
        return configAppName;
    }

    public void setConfigAppName(String configAppName) {
        this.configAppName = configAppName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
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

    /**
     * Null means no separate host address was set, so the container's own ip is returned instead.
     */
    public String getHostIp() {
        return hostIp == null ? ip : hostIp;
    }

    public void setHostIp(String hostIp) {
        this.hostIp = hostIp;
    }

    /**
     * Falls back to monitorPort in the same way that getHostIp falls back to ip.
     */
    public String getHostMonitorPort() {
        return hostMonitorPort == null ? monitorPort : hostMonitorPort;
    }

    public void setHostMonitorPort(String hostMonitorPort) {
        this.hostMonitorPort = hostMonitorPort;
    }

    public String getWebPort() {
        return webPort;
    }

    public void setWebPort(String webPort) {
        this.webPort = webPort;
    }

    public String getMservicePort() {
        return mservicePort;
    }

    public void setMservicePort(String mservicePort) {
        this.mservicePort = mservicePort;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getMonitorUrl(boolean https) {
        return (https ? "https://" : "http://") + getHostIp() + ":" + getHostMonitorPort();
    }

    public String getNodePath() {
        return nodePath;
    }

    public void setNodePath(String nodePath) {
        this.nodePath = nodePath;
    }

    /**
     * Fixed at construction, when the object was created, not when the node started; this field
     * and startTime have no setters.
     */
    public long getStartTimestamp() {
        return startTimestamp;
    }

    public String getStartTime() {
        return startTime;
    }

    public boolean isDubboRegister() {
        return dubboRegister;
    }

    public void setDubboRegister(boolean dubboRegister) {
        this.dubboRegister = dubboRegister;
    }

    public boolean isMqConsumerRegister() {
        return mqConsumerRegister;
    }

    public void setMqConsumerRegister(boolean mqConsumerRegister) {
        this.mqConsumerRegister = mqConsumerRegister;
    }

    /**
     * Returns the stored array itself, so changes the caller makes to it are visible in this bean.
     */
    public String[] getAppIds() {
        return appIds;
    }

    public void setAppIds(String[] appIds) {
        this.appIds = appIds;
    }

    public String getRpcPort() {
        return rpcPort;
    }

    public void setRpcPort(String rpcPort) {
        this.rpcPort = rpcPort;
    }

    public String getShowAppName() {
        // Null falls back to appName, so the display name is null only when both fields are unset.
        return showAppName == null ? appName : showAppName;
    }

    public void setShowAppName(String showAppName) {
        this.showAppName = showAppName;
    }
}
