/*
 * Reads, and on request updates, the configuration of health indicators. When the posted
 * parameters have requestType "edit", that indicator's items are saved through
 * HealthIndicatorConfigHelper and an operation log entry is written. Every request then loads the
 * configurable indicator metadata, fills in the current values and returns it. Saving first means
 * the reply already shows the edit.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.appha.entity.IndicatorConfigParam;
import kd.bos.eye.api.appha.helper.HealthIndicatorConfigHelper;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.healthmanage.config.ConfigItemMeta;
import kd.bos.mservice.monitor.healthmanage.inspect.IndicatorsInspect;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

public class HealthIndicatorConfigHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(HealthIndicatorConfigHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> response = new HashMap<>(4);
        IndicatorConfigParam indicatorConfigParam
                = ExchangeVueUtils.parseJsonFromPost(exchange, IndicatorConfigParam.class);
        try {
            // A null parameter object or any other request type is a plain read.
            if (indicatorConfigParam != null && "edit".equals(indicatorConfigParam.getRequestType())) {
                String indicatorName = indicatorConfigParam.getIndicatorName();
                Map<String, Object> configItems = indicatorConfigParam.getIndicatorItems();
                HealthIndicatorConfigHelper.updateIndicatorConfigToDB(indicatorName, configItems);
                // Logged only after the save returns; if the save throws, no log entry is written
                // and the reply is code -1.
                OPLOGGER.opLog(exchange,OpType.EDIT, LangRes.get("HealthIndicatorConfigHandler_1", "健康指标配置", new Object[0]), LangRes.get("HealthIndicatorConfigHandler_2", "修改健康指标配置数据，指标名称为：", new Object[0]) + indicatorName);
            }
            // 获取配置项对应的metainfo
            Map<String, Map<String, ConfigItemMeta>> indicatorsMap
                    = IndicatorsInspect.getConfigableIndicatorMeta();
            // 将各指标配置信息的值填充进去。
            HealthIndicatorConfigHelper.setIndicatorConfigs(indicatorsMap);
            response.put("code", 0);
            response.put("data", indicatorsMap);
            response.put("msg","success");
        }catch (Exception e){
            // The error is logged here as well as returned in msg.
            log.error(e);
            response.put("code", -1);
            response.put("data", null);
            response.put("msg",e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
