/*
 * Decides, per tenant and account, whether running SQL can be cancelled from the thread dump view.
 * It checks the database type of the first sys data source against the types the cancel-task
 * manager supports. Each answer is computed once and kept in a static concurrent map, so later
 * calls for the same pair skip the data-center lookup.
 */
package kd.bos.eye.api.thread;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DBType;
import kd.bos.db.datasource.DBConfig;
import kd.bos.ksql.shell.timeout.CancelTaskManager;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadDumpUtil {

    private static final Logger log = LoggerFactory.getLogger(ThreadDumpUtil.class);
    /**
     * Keyed by tenant ID followed directly by account ID. Entries are never removed, so a false
     * stored after an error or an empty config stays for the life of the class.
     */
    private static final Map<String, Boolean> accountIdIsSupportDbTypeMap = new ConcurrentHashMap<>(1);

    
    // 判断是否支持终止sql功能
    public static boolean isSupportTerminationSql(RequestContext requestContext) {
        // Missing tenant or account IDs answer false without caching anything.
        if (StringUtils.isEmpty(requestContext.getTenantId()) || StringUtils.isEmpty(requestContext.getAccountId())) {
            return false;
        }
        return accountIdIsSupportDbTypeMap.computeIfAbsent(requestContext.getTenantId() + requestContext.getAccountId(), key -> {
            try {
                List<DBConfig> dbConfigs = DBConfig.loadFromDataCenter(requestContext.getTenantId(), "sys", requestContext.getAccountId(), true);
                if (dbConfigs.isEmpty()) {
                    return false;
                }
                List<Integer> supportedDbTypes = CancelTaskManager.get().getSupportedDbTypes();
                if (supportedDbTypes == null || supportedDbTypes.size() == 0) {
                    log.info("支持终止sql操作的数据库列表为空,请检查参数ksql.timeout.cancel.enable是否设置为true");
                    return false;
                }
                // Only the first sys data source decides the answer; any others returned are
                // ignored.
                DBConfig dbConfig = dbConfigs.get(0);
                DBType dbType = dbConfig.getDBType();
                if (supportedDbTypes.contains(dbType.getValue())) {
                    log.info("TenantId: {}, AccountId: {} ,线程堆栈获取到的sys库数据库类型为：{},dbTypeValue值为： {},支持终止sql操作", requestContext.getTenantId(), requestContext.getAccountId(), dbType.name(), dbType.getValue());
                    return true;
                } else {
                    log.info("TenantId: {}, AccountId: {} ,线程堆栈获取到的sys库数据库类型为：{},dbTypeValue值为： {},不支持终止sql操作", requestContext.getTenantId(), requestContext.getAccountId(), dbType.name(), dbType.getValue());
                    return false;
                }
            } catch (Exception e) {
                // Any failure while loading configs or reading supported types is logged and
                // cached as false, so it is not retried for that pair.
                log.error("TenantId: " + requestContext.getTenantId() + ", AccountId: " + requestContext.getAccountId() + " ,线程堆栈获取sys库的数据库类型错误", e);
                return false;
            }
        });
    }
}
