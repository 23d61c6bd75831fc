// Stand-in for the hosting platform's local cache monitor: the cache entries of the host state's "localCaches", listed and cleared in memory.
package kd.bos.cache;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.launcher.HostState;

public class LocalCacheMonitor {

    /**
     * The entries whose key contains cachekey; all of them when cachekey is empty.
     */
    public static List<LocalCacheMonitorInfo> getCaches(String cachekey) {
        JSONArray caches = HostState.array("localCaches");
        List<LocalCacheMonitorInfo> list = new ArrayList<>();
        synchronized (caches) {
            for (Object o : caches) {
                LocalCacheMonitorInfo info = ((JSONObject) o).toJavaObject(LocalCacheMonitorInfo.class);
                if (cachekey == null || cachekey.isEmpty() || (info.getKey() != null && info.getKey().contains(cachekey))) {
                    list.add(info);
                }
            }
        }
        return list;
    }

    /**
     * Drops every entry of the region held in a cache of the given type.
     */
    public static void clearCache(String region, String type) {
        JSONArray caches = HostState.array("localCaches");
        synchronized (caches) {
            caches.removeIf(o -> region.equals(((JSONObject) o).getString("region"))
                    && type.equals(((JSONObject) o).getString("type")));
        }
    }
}
