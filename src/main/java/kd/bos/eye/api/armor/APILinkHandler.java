/*
 * Serves an HTTP query for API link monitoring data. When the breaker switch in GovernConfigs is
 * off, it answers at once with code 0 and an enable flag of "false". Otherwise it reads the
 * tenant, app, instance, search key and date range from the request parameters. If no app name is
 * given, it picks one. It then hands these values to the shared Storage, which fetches link data
 * per resource. The results become ResourceVo entries sorted by total QPS. They are returned as
 * JSON together with the tenant ids and app names of the current environment.
 */
package kd.bos.eye.api.armor;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.armor.core.util.StringUtil;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.armor.vo.ResourceVo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.govern.GovernConfigs;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.instance.Instance;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.JSONUtils;

public class APILinkHandler extends AbstractHttpHandler {

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    /**
     * The backend is chosen once, at class load, from the system property
     * apm.gov.invoke.report.storage.type, with elasticsearch as the default; the Storage built
     * from it is shared by every request.
     */
    private static final StorageType storageType = StorageType.getStorageType(System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch"));
    protected static final Storage storage = StorageFactory.getStorage(storageType);

    public APILinkHandler(){ }

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = null;

        // With the breaker feature off, the reply is still a success (code 0) and carries
        // enable=false and the config key, so the client sees which switch is off rather than an
        // error.
        if (!GovernConfigs.getBreakerEnable()) {
            response = new ApiResponse<>();
            Map<String, Object> retMap = new HashMap<>(8);
            response.setCode(0);
            retMap.put("enable", "false");
            retMap.put("key", "gov.breaker.enable");
            response.setData(retMap);
            writeJson(JSONUtils.toString(response), exchange);
            return;
        }

        try {
            Map<String, String> params = getParams(exchange, false);
            final String tenantId = params.get("tenantId");
            String appName = params.get("selectAppName");
            final String instanceId = params.get("selectInstanceId");
            final String resource = params.get("searchKey");
            final String startDate = params.get("startDate");
            final String endDate = params.get("endDate");
            response = new ApiResponse<>();
            // default to the first web application when none is selected
            if (StringUtil.isEmpty(appName)) {
                List<ServiceInfo> list = ServiceInfoFactory.get().getServiceList();
                for (ServiceInfo serviceInfo : list) {
                    String serviceAppName = serviceInfo.getAppName();
                    // The first service in getServiceList order whose app name contains "web"
                    // wins, so with several web apps the choice follows that list order.
                    if (serviceAppName.contains("web")) {
                        appName = serviceAppName;
                        break;
                    }
                }
            }
            // Falls back to this instance's own app name when no registered service name contains
            // "web".
            if (StringUtil.isEmpty(appName)) {
                appName = Instance.getAppName();
            }
            // Both dates use the pattern yyyy-MM-dd HH:mm:ss. A missing or malformed startDate
            // makes parse throw, and the catch below turns that into code -1.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Map<String, Object> storageMap = new HashMap<>(5);
            storageMap.put("tenantId", tenantId);
            storageMap.put("appName", appName);
            storageMap.put("instanceId", instanceId);
            storageMap.put("resource", resource);
            storageMap.put("startDate", dateFormat.parse(startDate));
            // An absent endDate means the range runs up to the current time.
            storageMap.put("endDate", (null != endDate) ? dateFormat.parse(endDate) : new Date());
            Map<String, Map<String, Object>> resultMap = storage.queryArmorLinkData(storageMap);
            Map<String, Object> returnMap = new HashMap<>(2);
            List<ResourceVo> resultList = ResourceVo.fromMap(resultMap);
            // Sorts by highest total QPS first, so the busiest resources lead the list.
            resultList.sort(Comparator.comparing(ResourceVo::getTotalQps).reversed());
            returnMap.put("tenantIds", getAllTenantsByCurrentEnv());
            returnMap.put("apiLinkList", resultList);
            returnMap.put("appName", appName);
            returnMap.put("appNameList", ArmorRuleHandler.getAppNames());
            response.setCode(0);
            response.setData(returnMap);
        } catch (ParseException | NullPointerException e) {
            response.setCode(-1);
            String msg = LangRes.get("APILinkHandler_1", "Link monitoring query exception, exception information: {0}",new Object[]{e.getMessage()});
            response.setMsg(msg);
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Maps each tenant of the current environment to its id; an empty tenant list yields an empty
     * list.
     */
    private List<String> getAllTenantsByCurrentEnv() {
        List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
        List<String> tenantIds = new ArrayList<>(1);
        if (!tenantInfoList.isEmpty()) {
            for (TenantInfo tenantInfo : tenantInfoList) {
                tenantIds.add(tenantInfo.getId());
            }
        }
        return tenantIds;
    }
}
