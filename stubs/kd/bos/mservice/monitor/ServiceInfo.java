// Stand-in for the hosting platform's registered service: one entry of the host state's "services".
package kd.bos.mservice.monitor;

public class ServiceInfo {
    private final String appName;
    private final String ip;
    private final String hostIp;

    public ServiceInfo(String appName, String ip, String hostIp) {
        this.appName = appName;
        this.ip = ip;
        this.hostIp = hostIp;
    }

    public String getAppName() {
        return appName;
    }

    public String getIp() {
        return ip;
    }

    public String getHostIp() {
        return hostIp;
    }
}
