// Stand-in for the hosting platform's AlgoX cluster access: a region's monitor URL is the setting algox.monitorurl.<region>.
package kd.bos.algox.cluster;

public class ClusterFactory {
    private static final ClusterFactory FACTORY = new ClusterFactory();
    private final ClusterClient client = new ClusterClient();

    public static ClusterFactory getFactory() {
        return FACTORY;
    }

    public ClusterClient getClusterClient() {
        return client;
    }

    public static class ClusterClient {
        public String getMonitorUrl(String region) {
            String url = System.getProperty("algox.monitorurl." + region);
            if (url == null) {
                throw new IllegalStateException("no AlgoX monitor url for region " + region);
            }
            return url;
        }
    }
}
