/*
 * Handles one POST of a flow (rate-limiting) rule from the monitoring console. The body is parsed
 * into a FlowRuleVo and given an id if it has none. Unless its request type is 1, which only
 * queries, the rule goes to the flow rule manager. The reply then lists all flow rules of this
 * cluster along with the API list, app names and tenant ids. Adds, edits and deletes are also
 * written to the operation log.
 */
package kd.bos.eye.api.armor;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.eye.api.armor.config.manager.EyeFlowRuleManager;
import kd.bos.eye.api.armor.vo.FlowRuleVo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.GovernConfigs;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

public class FlowHandler  extends ArmorRuleHandler<FlowRuleVo> {

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    private static final Log log = LogFactory.getLog(FlowHandler.class);

    public FlowHandler(){
    }

    @Override
    public void handle0(HttpExchange exchange) throws IOException {

        ApiResponse<Object> response = new ApiResponse<>();
        Map<String, Object> map = new HashMap<>(3);
        // With the breaker switch off, the handler replies with code 0 and enable=false and never
        // reads the posted rule.
        if (!GovernConfigs.getBreakerEnable()) {
            response = new ApiResponse<>();
            response.setCode(0);
            map.put("enable", "false");
            map.put("key", "gov.breaker.enable");
            response.setData(map);
            writeJson(JSONUtils.toString(response), exchange);
            return;
        }

        try {
            FlowRuleVo flowRuleVo = ExchangeVueUtils.parseJsonFromPost(exchange, FlowRuleVo.class);
            // A missing id is filled with a newly generated long id, as text, so a new rule has a
            // key when it is stored.
            if(flowRuleVo.getId()==null){
                flowRuleVo.setId(String.valueOf(ID.genLongId()));
            }
            // request type 1 only queries the rules
            if(flowRuleVo.getRequestType()!= 1) {
                updateRules(flowRuleVo);
            }
            // Rules are fetched after the update step, whatever the request type.
            List<FlowRuleVo> flowRuleVos = getRule(FlowRuleVo.class);
            map.put("rules",flowRuleVos);
            map.put("apiList",getApiList());
            map.put("appNames",getAppNames());
            map.put("tenantIds", getAllTenantsByCurrentEnv());
            response.setCode(0);
            response.setData(map);
            // This step is reached only when everything above succeeded, so a failed request
            // writes no operation log.
            addOpLog(exchange, flowRuleVo.getRequestType());
        } catch (Exception e) {
            log.error("flowRule exception, message: ", e);
            response.setCode(-1);
            response.setMsg("flowRule exception, message: " + e.getMessage() + " 日志TraceId为: " + RequestContext.get().getTraceId());
        }

        writeJson(JSONUtils.toString(response), exchange);
    }

    @Override
    protected void updateRules(FlowRuleVo rule) throws Exception {
        // Hands the rule to the data source of EyeFlowRuleManager for every request type except 1.
        EyeFlowRuleManager.getArmorDataSource().updateRule(rule);
    }


    /**
     * Maps request type 0 to ADD, 2 to EDIT and 3 to DELETE; type 1 and any other value are not
     * logged.
     */
    private void addOpLog(HttpExchange exchange, int requestType) {
        if (requestType == 0) {
            OPLOGGER.opLog(exchange, OpType.ADD, LangRes.get("FlowHandler_1", "API限流配置", new Object[0]), LangRes.get("FlowHandler_4", "新增API限流配置数据", new Object[0]));
        }
        if (requestType == 2) {
            OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("FlowHandler_1", "API限流配置", new Object[0]), LangRes.get("FlowHandler_5", "修改API限流配置数据", new Object[0]));
        }
        if (requestType == 3) {
            OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("FlowHandler_1", "API限流配置", new Object[0]), LangRes.get("FlowHandler_6", "删除API限流配置数据", new Object[0]));
        }
    }
}
