// Stand-in for the hosting platform's ZooKeeper event center: reads another cluster's znodes through Curator.
package kd.bos.framework.zoowhisper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;

import kd.bos.zk.ZKFactory;

public class ZooEventifyCenter {

    /**
     * The children of path (taken from the root) with their data, on the ZooKeeper whose connect
     * string is the setting configKey.
     */
    public Map<String, String> getChildrenForCrossCluster(String configKey, String clusterName, String path) {
        Map<String, String> children = new LinkedHashMap<>();
        String fullPath = ZKPaths.makePath("/", path);
        CuratorFramework client = ZKFactory.getZKClient(System.getProperty(configKey));
        try {
            if (client.checkExists().forPath(fullPath) == null) {
                return children;
            }
            for (String child : client.getChildren().forPath(fullPath)) {
                byte[] data = client.getData().forPath(ZKPaths.makePath(fullPath, child));
                children.put(child, data == null ? "" : new String(data, StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + fullPath + " of cluster " + clusterName, e);
        }
        return children;
    }
}
