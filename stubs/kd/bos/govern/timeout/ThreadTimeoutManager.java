// Stand-in for the hosting platform's thread timeout watch: holds the service it tells about a thread over its time limit.
package kd.bos.govern.timeout;

public class ThreadTimeoutManager {
    private static volatile ThreadTimeoutService threadTimeoutService;

    public static void setThreadTimeoutService(ThreadTimeoutService service) {
        threadTimeoutService = service;
    }
}
