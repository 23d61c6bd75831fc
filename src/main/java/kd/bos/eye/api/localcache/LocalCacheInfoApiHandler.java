/*
 * Answers local cache monitor requests with a JSON map of code, data and msg. When both
 * clearRegion and clearType are given, it checks the localcacheinfo permission, clears that cache
 * and writes an operation log. In the same request it then lists the caches matching cachekey,
 * capped at 200 entries, but only on a node paused by the monitor. Any exception, including a
 * permission denial, becomes code -1 with its message. sortData orders such a list by a named
 * field and direction.
 */
package kd.bos.eye.api.localcache;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.LocalCacheMonitor;
import kd.bos.cache.LocalCacheMonitorInfo;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;

public class LocalCacheInfoApiHandler extends AbstractHttpHandler {

    private static final Log logger = LogFactory.getLog(LocalCacheInfoApiHandler.class);

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    public LocalCacheInfoApiHandler() {
    }

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        Map<String, Object> response = new HashMap<>(8);
        // The local IP appears only in the operation log text.
        String ip = NetAddressUtils.getLocalIpAddress();
        try {
            String cachekey = params.get("cachekey");
            String clearRegion = params.get("clearRegion");
            String clearType = params.get("clearType");
            // Clearing needs both parameters; if either is missing, the request only lists.
            if (clearRegion != null && clearType != null) {

                // The permission check guards only the clearing step; listing is not checked here.
                if (!EyeAuther.checkPermission(exchange, "localcacheinfo", "1")) {
                    throw new KDException("No permission!");
                }

                LocalCacheMonitor.clearCache(clearRegion, clearType);
                OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("LocalCacheClearHandler_1", "本地缓存监控", new Object[0]), LangRes.get("LocalCacheClearHandler_3", "清理{0}节点的本地缓存:{1}", new Object[]{ip, clearRegion}));
            }
            // This check runs after any clearing, so on a node that is not paused the clear still
            // happens but the reply is -1 with the paused-node message.
            if (Instance.isPausedServiceByMonitor()) {
                List<LocalCacheMonitorInfo> data = LocalCacheMonitor.getCaches(cachekey);
                // Entries beyond the 200th are dropped by taking a subList view of the first 200.
                if (data.size() > 200) {
                    data = data.subList(0, 200);
                }

                response.put("code", 0);
                response.put("data", data);
                response.put("msg", "success");
            } else {
                response.put("code", -1);
                response.put("data", "");
                response.put("msg", "Only can query cache on paused node!");
            }
        } catch (Exception e) {
            response.put("code", -1);
            response.put("data", "");
            response.put("msg", e.getMessage());
            logger.error(e);
        }

        String str = JSONUtils.toString(response);
        this.writeJson(str, exchange);
    }

    private void sortData(List<LocalCacheMonitorInfo> data, Map<String, String> params) {
        String orderField = params.get("orderField");
        String orderType = params.get("orderType");
        // Any orderType other than "descending", including none, sorts ascending.
        boolean isDesc = "descending".equals(orderType);
        // region and type compare as strings; keysize and counts compare numerically, and any
        // other or missing orderField falls back to valuesize.
        if ("region".equals(orderField)) {
            data.sort((o1, o2) -> {
                if (o1 != null && o2 != null && o1.getRegion() != null && o2.getRegion() != null) {
                    return isDesc ? o2.getRegion().compareTo(o1.getRegion()) : o1.getRegion().compareTo(o2.getRegion());
                } else {
                    return -1;
                }
            });
        } else if ("type".equals(orderField)) {
            data.sort((o1, o2) -> {
                if (o1 != null && o2 != null && o1.getType() != null && o2.getType() != null) {
                    return isDesc ? o2.getType().compareTo(o1.getType()) : o1.getType().compareTo(o2.getType());
                } else {
                    return -1;
                }
            });
        } else {
            Comparator<LocalCacheMonitorInfo> comparator;
            if ("keysize".equals(orderField)) {
                comparator = (o1, o2) -> {
                    if (o1 != null && o2 != null) {
                        return isDesc ? Long.compare(o2.getKeysize(), o1.getKeysize()) : Long.compare(o1.getKeysize(), o2.getKeysize());
                    } else {
                        return -1;
                    }
                };
                data.sort(comparator);
            } else if ("counts".equals(orderField)) {
                comparator = (o1, o2) -> {
                    if (o1 != null && o2 != null) {
                        return isDesc ? Integer.compare(o2.getCounts(), o1.getCounts()) : Integer.compare(o1.getCounts(), o2.getCounts());
                    } else {
                        return -1;
                    }
                };
                data.sort(comparator);
            } else {
                comparator = (o1, o2) -> {
                    if (o1 != null && o2 != null) {
                        return isDesc ? Long.compare(o2.getValuesize(), o1.getValuesize()) : Long.compare(o1.getValuesize(), o2.getValuesize());
                    } else {
                        return -1;
                    }
                };
                data.sort(comparator);
            }

        }
    }
}
