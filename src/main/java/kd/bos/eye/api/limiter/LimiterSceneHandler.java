/*
 * Serves the rate-limiter scene admin endpoints: the path segment after "/ratelimiter/" selects
 * list, add, update or delete, and each outcome is written back as one JSON ApiResponse. Add and
 * update read a LimiterSceneInfo from the POST body and validate it with checkNegative before
 * LimiterSceneService sees it. Only when the service returns true do they save the change through
 * the eye config service and write an operation log. Delete takes its id from the fid query
 * parameter and follows the same save-then-log path.
 */
package kd.bos.eye.api.limiter;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.limiter.entity.LimiterSceneInfo;
import kd.bos.eye.api.limiter.manager.LimiterSceneManager;
import kd.bos.eye.api.limiter.service.LimiterSceneService;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.limiter.scene.ConcurrentSceneManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class LimiterSceneHandler extends AbstractHttpHandler {
    private static final String PLACEHOLDER = "/ratelimiter/";
    private static final Log LOGGER = LogFactory.getLog(LimiterSceneHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    /**
     * System property key read by the list endpoint and returned as limiterTotal; when the
     * property is unset the value is 1000.
     */
    public static final String MONITOR_LIMITER_SCENE_TOTAL = "monitor.limiter.scene.total";
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // The code starts at -1, so an add or update whose service call returns false replies -1
        // with no message.
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(-1);
        // The map is the response data object; only the list endpoint fills it, so every other
        // endpoint replies with an empty map.
        Map<String, Object> map = new HashMap<>(4);
        response.setData(map);
        URI uri = exchange.getRequestURI();
        String reqPath = uri.getPath();
        int pos = reqPath.indexOf(PLACEHOLDER);
        // The endpoint is everything after the placeholder: "/x/ratelimiter/add" gives "add",
        // while "/x/ratelimiter/add/1" gives "add/1", which matches no branch and is reported as
        // unsupported.
        String endPoint = reqPath.substring(pos + PLACEHOLDER.length());
        // Query parameters are parsed from the raw query string for every request, but only delete
        // reads them.
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
        try {
            if ("list".equals(endPoint)) {
                queryLimiterList(exchange, map);
                response.setCode(0);
            } else if ("add".equals(endPoint)) {
                addLimiterList(exchange, response);
            } else if ("update".equals(endPoint)) {
                updateLimiterList(exchange, response);
            } else if ("delete".equals(endPoint)) {
                deleteLimiterList(exchange, params);
                // Delete reports 0 whenever deleteLimiterList returns without throwing, whichever
                // boolean the service returned.
                response.setCode(0);
            } else {
                String msg = "unsupported actionType:" + endPoint;
                throw new KDException(BosErrorCode.bOS, new Object[]{msg});
            }
        } catch (Throwable t) {
            LOGGER.error("limiterSceneException:{}", t.getMessage());
            response.setCode(-1);
            response.setMsg("limiterSceneException:" + t.getMessage());
        }
        String str = JSONUtils.toString(response);
        writeJson(str, exchange);
    }

    private void queryLimiterList(HttpExchange exchange, Map<String, Object> map) throws IOException {
        List<Map<String, Object>> limiterList = LimiterSceneService.queryLimiterList();
        map.put("limiterList", limiterList);
        // A non-numeric property value makes parseInt throw, which handle0 turns into a -1
        // response.
        int limiterTotal = Integer.parseInt(System.getProperty(MONITOR_LIMITER_SCENE_TOTAL, "1000"));
        map.put("limiterTotal", limiterTotal);
    }

    private void addLimiterList(HttpExchange exchange, ApiResponse<Object> response) throws IOException {
        LimiterSceneInfo limiterSceneInfo = ExchangeVueUtils.parseJsonFromPost(exchange, LimiterSceneInfo.class);

        // Validation runs before the service call, so a rejected scene never reaches the service
        // or the config store.
        checkNegative(limiterSceneInfo);
        boolean result = LimiterSceneService.addLimiterList(limiterSceneInfo);
        if (result) {
            String addLimiter = JSONUtils.toString(limiterSceneInfo);
            // The config store receives the operation name plus the full JSON of the scene, and
            // only after the service has accepted it.
            LimiterSceneManager.getEyeConfigService().saveConfig("add", addLimiter);
            response.setCode(0);
            OPLOGGER.opLog(exchange, OpType.ADD, LangRes.get("LimiterSceneHandler_1", "功能限流配置", new Object[0]), LangRes.get("LimiterSceneHandler_3", "新增功能限流数据", new Object[0]));
        }
    }

    private void updateLimiterList(HttpExchange exchange, ApiResponse<Object> response) throws IOException {
        LimiterSceneInfo limiterSceneInfo = ExchangeVueUtils.parseJsonFromPost(exchange, LimiterSceneInfo.class);
        checkNegative(limiterSceneInfo);
        boolean result = LimiterSceneService.updateLimiterList(limiterSceneInfo);
        if (result) {
            String updateLimiter = JSONUtils.toString(limiterSceneInfo);
            // Same order as add: service first, then the config record, then the response code and
            // the operation log.
            LimiterSceneManager.getEyeConfigService().saveConfig("update", updateLimiter);
            response.setCode(0);
            OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("LimiterSceneHandler_1", "功能限流配置", new Object[0]), LangRes.get("LimiterSceneHandler_4", "修改功能限流配置数据", new Object[0]));
        }
    }

    private void deleteLimiterList(HttpExchange exchange, Map<String, String> params) throws IOException {
        String idStr = params.get("fid");
        // A missing or empty fid is rejected before the service is called.
        if (StringUtils.isEmpty(idStr)) {
            String msg = "the param fid can not be null!";
            throw new KDException(BosErrorCode.bOS, new Object[]{msg});
        }
        boolean result = LimiterSceneService.deleteLimiterList(idStr);
        if (result) {
            // Unlike add and update, delete records only the id string, not a JSON body.
            LimiterSceneManager.getEyeConfigService().saveConfig("delete", idStr);
            OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("LimiterSceneHandler_1", "功能限流配置", new Object[0]), LangRes.get("LimiterSceneHandler_5", "删除功能限流配置数据", new Object[0]));
        }
    }

    /**
     * Applies the rules in order and throws a KDException with a localized message at the first
     * rule that fails, so later rules are not checked.
     */
    private void checkNegative(LimiterSceneInfo limiterSceneInfo) {
        String sceneCode = limiterSceneInfo.getSceneCode();
        // The whole code must be one or more ASCII letters, digits or underscores: "ORDER_1"
        // passes, "order-1" and "" fail.
        if(!sceneCode.matches("^[a-zA-Z0-9_]+$")){
            String msg = LangRes.get("LimiterSceneHandler_6", "参数配置错误，场景编码不是字母数字或下划线组合", new Object[0]);
            throw new KDException(BosErrorCode.bOS, new Object[]{msg});
        }
        // a new scene (no id yet) must not reuse an existing scene code
        if(limiterSceneInfo.getId() == null && ConcurrentSceneManager.scenes.containsKey(sceneCode)){
            String msg = LangRes.get("LimiterSceneHandler_7", "参数配置错误，场景编码不是唯一", new Object[0]);
            throw new KDException(BosErrorCode.bOS, new Object[]{msg});
        }
        // Scene codes starting with TMP_TABLE accept exactly one setting: limitType "0", range
        // "1", singleUserLimit1 "1" and timeoutKillSql "0"; any other value in any of the four
        // fields is rejected.
        if(sceneCode.startsWith("TMP_TABLE")){
            if(!"0".equals(limiterSceneInfo.getLimitType()) || !"1".equals(limiterSceneInfo.getRange())
                    || !"1".equals(limiterSceneInfo.getSingleUserLimit1()) || !"0".equals(limiterSceneInfo.getTimeoutKillSql())){
                String msg = LangRes.get("LimiterSceneHandler_8", "参数配置错误，临时表限流数据配置不符合规则", new Object[0]);
                throw new KDException(BosErrorCode.bOS, new Object[]{msg});
            }
        }

        Long concurrency = limiterSceneInfo.getConcurrency();
        Long lockTimeout = limiterSceneInfo.getLockTimeout();
        Long slowTime = limiterSceneInfo.getSlowTime();
        Long duplicateWindowTime = limiterSceneInfo.getDuplicateWindowTime();
        // Concurrency must be present and at least 1.
        if(concurrency == null || concurrency <= 0){
            String msg = LangRes.get("LimiterSceneHandler_9", "参数配置错误，最大并发度不能为空或不能为负数", new Object[0]);
            throw new KDException(BosErrorCode.bOS, new Object[]{msg});
        }
        // Lock timeout must be present and at least 120; 119 is rejected, 120 passes.
        if(lockTimeout == null || lockTimeout < 120){
            String msg = LangRes.get("LimiterSceneHandler_10", "参数配置错误，并发锁定超时时间不能为空或不能小于120秒", new Object[0]);
            throw new KDException(BosErrorCode.bOS, new Object[]{msg});
        }
        if(slowTime == null || slowTime <= 0){
            String msg = LangRes.get("LimiterSceneHandler_11", "参数配置错误，定义慢操作的时间不能为空或不能为负数", new Object[0]);
            throw new KDException(BosErrorCode.bOS, new Object[]{msg});
        }

        // Together with the next check this bounds the window to 1..3600: 3600 passes, 3601 and 0
        // fail.
        if(duplicateWindowTime == null || duplicateWindowTime <= 0){
            String msg = LangRes.get("LimiterSceneHandler_12", "参数配置错误，去重时间窗口不能为空或不能为负数", new Object[0]);
            throw new KDException(BosErrorCode.bOS, new Object[]{msg});
        }
        if(duplicateWindowTime > 3600) {
            String msg = LangRes.get("LimiterSceneHandler_13", "参数配置错误，去重时间窗口不能大于1小时", new Object[0]);
            throw new KDException(BosErrorCode.bOS, new Object[]{msg});
        }
    }
}
