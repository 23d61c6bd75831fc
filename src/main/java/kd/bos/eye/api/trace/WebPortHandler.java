/*
 * Returns, as JSON with code 0, the context URL, the eye HTTP port, the home URL for this request
 * and the Jetty web port, read from system properties.
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUrlUtils;
import kd.bos.util.JSONUtils;

public class WebPortHandler extends AbstractHttpHandler {


    public WebPortHandler() {
    }

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
    	ApiResponse<Map<String, String>> response = new ApiResponse<>();
        Map<String, String> retMap = new HashMap<String, String>(2);
        response.setCode(0);
        String url = System.getProperty("domain.contextUrl");
        retMap.put("url", url);	
        // The ports fall back to 9999 and 8080 when the properties are unset, while url is null
        // then, since domain.contextUrl has no default.
        retMap.put("webPort", System.getProperty("EYE_HTTP_PORT", "9999"));
        retMap.put("homeUrl", EyeUrlUtils.getHomeUrl(exchange, ""));
        // jetty端口
        retMap.put("jettyWebPort", System.getProperty("JETTY_WEB_PORT", "8080"));
        response.setData(retMap);
        final String json = JSONUtils.toString(response);
        writeJson(json, exchange);
    }
}
