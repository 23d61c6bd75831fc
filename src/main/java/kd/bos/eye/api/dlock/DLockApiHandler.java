/*
 * Serves a POST endpoint that lists the distributed locks of every account known to the lock
 * service and can force-unlock or clear a single lock in the same call. handle0 parses the
 * request, switches the request context to each account in turn, reads that account's locks,
 * applies the requested action when both account and path match, and collects one row per lock.
 * The reply also carries the handler URL, the lock type and the lock count, and a successful call
 * writes an operation log entry. Any exception becomes code -1 with its message.
 */
package kd.bos.eye.api.dlock;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.dlock.AbstractDLock;
import kd.bos.dlock.DLock;
import kd.bos.dlock.DLockInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * 分布式锁的管理类
 */
public class DLockApiHandler extends AbstractHttpHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    /**
     * Path of this handler, appended to the node's monitor URL to form the url field of the reply.
     */
    private String context;

    public DLockApiHandler(String context) {
        this.context = context;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        DlockRequest params = null;
        Map<String, Object> response = new HashMap<>(8);
        try {
            params = (DlockRequest) ExchangeVueUtils.parsePostJson(exchange, DlockRequest.class);
            String requestAccountId = params.getAccountId();
            String unLockPath = params.getUnLockPath();
            String clearPath = params.getClearPath();

            // This lock is created only to reach getLockAccountIds through AbstractDLock; if
            // create returns another type, the cast throws and the reply gets code -1.
            DLock dlock = DLock.create("none");
            String[] accountIds = ((AbstractDLock) dlock).getLockAccountIds();
            String baseUrl = getInnerHandlerUrl();
            List<Map<String, Object>> tableList = new ArrayList<>(accountIds.length);
            // Counts locks across all accounts, so it ends equal to the size of tableList.
            int i = 0;
            for (String accountId : accountIds) {
                // 切换到当前账套后读取该账套的全部锁信息
                RequestContext.create().setAccountId(accountId);
                // The TreeMap sorts the locks by path, so rows within one account appear in path
                // order.
                Map<String, DLockInfo> map = new TreeMap<>(DLock.getAllLockInfo());
                if (map.size() > 0) {
                    Account account = AccountUtils.getAccountById(accountId);
                    // An account that the lookup does not find still has its locks listed, with
                    // empty account fields.
                    if (account == null) {
                        // locks of an account that the lookup does not find are listed without its data
                        account = new Account();
                    }
                    for (Map.Entry<String, DLockInfo> entry : map.entrySet()) {
                        i++;
                        Map<String, Object> lockInfo = new HashMap<>(12);
                        String path = entry.getKey();
                        // An action runs only when both account and path match the request, and
                        // unlock is checked before clear, so the same path in both fields only
                        // unlocks. The row still shows the lock info that was read before the
                        // action.
                        if (accountId.equals(requestAccountId) && path.equals(unLockPath)) {
                            DLock.forceUnlock(new String[]{path});
                        } else if (accountId.equals(requestAccountId) && path.equals(clearPath)) {
                            DLock.forceClear(new String[]{path});
                        }
                        DLockInfo di = entry.getValue();
                        lockInfo.put("tenantId", account.getTenantId());
                        lockInfo.put("accountName", account.getAccountName());
                        lockInfo.put("accountNumber", account.getAccountNumber());
                        lockInfo.put("accountId", accountId);
                        lockInfo.put("unLockPath", path);
                        // Both fields carry the lock path, so the client can send it back as
                        // either an unlock or a clear target.
                        lockInfo.put("clearPath", path);
                        lockInfo.put("pttl", di.getPttl());
                        lockInfo.put("createTime", di.getCreateTime());
                        lockInfo.put("desc", di.getDesc());
                        lockInfo.put("instance", di.getInstance());
                        lockInfo.put("key", di.getKey());
                        lockInfo.put("owner", di.getOwner());
                        lockInfo.put("storePath", di.getStorePath());
                        lockInfo.put("waitingLocks", di.getWaitingLocks());
                        tableList.add(lockInfo);
                    }
                }
            }
            response.put("url", baseUrl);
            // Defaults to "zookeeper" when the property is unset, and the performance flag
            // defaults to "false"; the flag is not reported for redis.
            String dlockType = System.getProperty("DLock.type", "zookeeper");
            response.put("dlockType", dlockType);
            if (!"redis".equals(dlockType)) {
                response.put("performance", System.getProperty("DLock.performance", "false"));
            }
            response.put("code", 0);
            response.put("data", tableList);
            response.put("count", i);
            // add log
            addOpLog(exchange, unLockPath, clearPath);
        } catch (Exception e) {
            // A failure at any step, including request parsing, leaves the reply with code -1 and
            // the exception message.
            response.put("code", -1);
            response.put("msg", e.getMessage());
        }
        String str = JSONUtils.toString(response);
        writeJson(str, exchange);
    }

    private String getInnerHandlerUrl() {
        return EyeConfig.getNodeInfo().getMonitorUrl(false) + context;
    }

    private void addOpLog(HttpExchange exchange, String unLockPath, String clearPath) {
        // A given unlock path is logged in preference to a clear path, and either is logged even
        // when no lock matched it.
        if (unLockPath != null) {
            OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("DLockApiHandler_1", "分布式锁", new Object[0]), LangRes.get("DLockApiHandler_2", "解锁:", new Object[0]) + unLockPath);
        } else if (clearPath != null) {
            OPLOGGER.opLog(exchange, OpType.EXECUTE, LangRes.get("DLockApiHandler_1", "分布式锁", new Object[0]), LangRes.get("DLockApiHandler_3", "清理锁:", new Object[0]) + clearPath);
        }
    }
}
