/*
 * Serves the static list of available metric definitions. Each request reads the metrics.json
 * resource through the thread's context class loader, joins its lines, and parses the text as a
 * JSON array. It then records an execute entry in the operation log and writes the array back
 * inside an ApiResponse with code 0 and message "success".
 */
package kd.bos.eye.api.dashboard.metrics;

import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangResourceStreamFactory;
import kd.bos.util.JSONUtils;

public class MetricsConfigHandler extends  AbstractHttpHandler {

    private static Log logger = LogFactory.getLog(MetricsConfigHandler.class);

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange httpExchange) throws IOException {
        ApiResponse<Object> ret = new ApiResponse<>();
        ret.setCode(0);
        ret.setMsg("success");
        // The config is read before the operation is logged, so an exception while reading or
        // parsing leaves no operation-log entry for the request.
        ret.setData(parseConfigJson());
        OPLOGGER.opLog(httpExchange, OpType.EXECUTE, LangRes.get("WidgetsHandler_1", "微件列表", new Object[0]), LangRes.get("WidgetsHandler_2", "查询指标列表", new Object[0]));
        writeJson(JSONUtils.toString(ret), httpExchange);
    }

    private JSONArray parseConfigJson(){
        StringBuilder result = new StringBuilder();
        // If the resource is not found, requireNonNull throws a NullPointerException; it is not an
        // IOException, so it is not caught below and leaves handle0.
        try(InputStream cfgStream = LangResourceStreamFactory.getResourceStream(Thread.currentThread().getContextClassLoader(), "metrics.json");
            InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(cfgStream));
            BufferedReader br = new BufferedReader(inputStreamReader);){
            String temp;
            // Lines are appended without separators, because line breaks between JSON tokens are
            // only whitespace.
            while ((temp = br.readLine()) != null) {
                result.append(temp);
            }
        } catch (IOException e) {
            // After an IOException the text read so far is still passed to the parser below.
            logger.error(e);
        }
        return JSONArray.parseArray(result.toString());
    }
}
