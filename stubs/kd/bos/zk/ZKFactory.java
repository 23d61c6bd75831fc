// Stand-in for the hosting platform's ZooKeeper client factory: one started Curator client per connect string.
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZKFactory {

    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    public static CuratorFramework getZKClient(String hosts) {
        return CLIENTS.computeIfAbsent(hosts, h -> {
            CuratorFramework client = CuratorFrameworkFactory.newClient(h, new ExponentialBackoffRetry(1000, 3));
            client.start();
            return client;
        });
    }
}
