/*
 * Forwards a monitoring request from this node to a monitor url on another registered node and
 * writes the reply back to the caller. handle0 reads the request parameters and the home url, then
 * calls process. process checks permission, then checks that the target url is a plain http
 * monitor url whose host is a registered service, optionally appends a proxyurl back-reference,
 * and forwards GET or body-carrying requests with a cluster-specific header pair and the caller's
 * Cookie. Failures from process go to an op-log hook and are rethrown as IOException. The two
 * constructor flags decide whether proxyurl is appended and whether GET replies are written as
 * HTML.
 */
package kd.bos.eye.proxy;

import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.eye.util.EyeUrlUtils;
import kd.bos.instance.Instance;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.mservice.monitor.ZkManagerService;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.SafeLogUtils;
import kd.bos.util.StringUtils;

/**
 * Eye Proxy Request,for cluster deployment.
 *
 */
public class EyeProxyHandler extends AbstractHttpHandler {

    /**
     * Key and value are sent as one header on every forwarded request; both start with the cluster
     * name, so the pair differs from cluster to cluster.
     */
    public static final String PROXY_HEADER_KEY = Instance.getClusterName() + "MSPTrOoNxEy";
    public static final String PROXY_HEADER_VALUE = Instance.getClusterName() + "NSaAtRaAsShUaNNY";


    /**
     * Same name as the query parameter that process appends when appendProxyUrl is set.
     */
    public static final String KEY = "proxyurl";

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    /**
     * Read timeout in seconds from the system property monitor.proxy.readtimeout, default 60;
     * process multiplies it by 1000. A non-numeric value makes Integer.parseInt throw during class
     * initialization.
     */
    private final static int READ_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "60"));

    protected boolean appendProxyUrl;
    /**
     * Only affects GET replies; replies to other methods are always written as JSON.
     */
    protected boolean isHtmlResp = false;

    public EyeProxyHandler(boolean appendProxyUrl) {
        this.appendProxyUrl = appendProxyUrl;
    }

    public EyeProxyHandler(boolean appendProxyUrl, boolean isHtmlResp) {
        this(appendProxyUrl);
        this.isHtmlResp = isHtmlResp;
    }

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        try (StringWriter sw = new StringWriter();
             PrintWriter out = new PrintWriter(sw)) {
            Map<String, String> params = getParams(exchange, true);

            // site
            String context = EyeUrlUtils.getHomeUrl(exchange, null);

            // Only exceptions from process reach the error hook; anything other than IOException
            // is wrapped so handle0 keeps its IOException signature.
            try {
                process(context, params, exchange);

                parseParamsForOpLog(exchange, params);
            } catch (Exception e) {
                parseParamsForOpLogWithError(exchange, params, e);

                if (e instanceof IOException) {
                    throw (IOException) e;
                }
                throw new IOException(e);
            }

            out.flush();
            writeHtml(sw.toString(), exchange);
        }
    }

    /**
     * Each path writes its own reply to the exchange: code -1 when access is denied or the url is
     * rejected, the forwarded body on success, and code 1 with a message when forwarding fails.
     */
    protected void process(String context, Map<String, String> params, HttpExchange exchange) throws Exception {

        String url = params.get("url");

        if (!EyeAuther.checkPermission(exchange, url)) {

            ApiResponse response = new ApiResponse();
            response.setCode(-1);
            response.setData(null);
            response.setMsg("No permission");
            String responseStr = JSONUtils.toString(response);

            writeJson(responseStr, exchange);
            return;
        }


        if (!checkUrl(url, exchange)) {
            return;
        }

        if (appendProxyUrl) {
            if (url.contains("?")) {
                url += "&proxyurl=" + context + "proxy";
            } else {
                url += "?proxyurl=" + context + "proxy";
            }
        }

        String method = exchange.getRequestMethod();

        HashMap<String, String> proxyHeader = new HashMap<>();
        proxyHeader.put(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);

        String errorMsg = "";

        // Urls containing pauseService get a 5000 ms read timeout; all others use READ_TIMEOUT *
        // 1000, e.g. 60000 ms for the default. The connect timeout is 5000 ms in both calls.
        int readTimeout = url.contains("pauseService") ? 5000 : READ_TIMEOUT * 1000;

        Map<String, List<String>> headers = exchange.getRequestHeaders();

        Map<String, String> map = new HashMap<>();

        // Keeps only the first value of each request header; only Cookie is used afterwards.
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            List<String> values = entry.getValue();
            if (values != null) {
                map.put(entry.getKey(), values.get(0));
            }
        }

        // HttpExchange header names are normalized to a leading capital, so the lookup of "Cookie"
        // matches. With no Cookie header, null is stored under that key.
        proxyHeader.put("Cookie", map.get("Cookie"));

        try {



            if ("GET".equalsIgnoreCase(method)) {
                String response = EyeHttpClients.get(url, proxyHeader, 5000, readTimeout);
                if (isHtmlResp) {
                    writeHtml(response, exchange);
                } else {
                    writeJson(response, exchange);
                }
            } else {
                // Request body is decoded as UTF-8 and posted as JSON whatever the original method
                // was; the reply goes through cleanXSSResponse before being written.
                InputStream requestBody = exchange.getRequestBody();
                String text = CharStreams.toString(new InputStreamReader(requestBody, StandardCharsets.UTF_8));
                String response = EyeHttpClients.postjson(url, proxyHeader, text, 5000, readTimeout);
                response = cleanXSSResponse(response);
                writeJson(response, exchange);
            }
        }  catch (IOException e) {
            // An unreachable target during pauseService is treated as a forced pause: this node
            // unregisters through ZkManagerService, including the monitor entry for the target
            // host, and replies with a success message.
            if (url.contains("pauseService")) {
                try {

                    URL urlObj = new URL(url);

                    ZkManagerService.doUnRegisterRpc();

                    ZkManagerService.doUnRegisterMonitor(urlObj.getHost());

                    ApiResponse response = new ApiResponse();

                    response.setData("The target server is not responding,and forcePaused success");

                    writeJson(JSONUtils.toString(response), exchange);

                    return;

                } catch (Exception ex) {
                    // When the forced pause itself fails, only the exception message is reported;
                    // other IO failures carry the full stack trace.
                    errorMsg += "force Pause server exception:" + ex.getMessage();
                }
            } else {
                errorMsg += "server exception:" + ExceptionHandler.getExceptionStackTrace(e);
            }
        } catch (Exception e) {
            errorMsg += ExceptionHandler.getExceptionStackTrace(e);
        }

        // errorMsg is non-empty only when one of the catch blocks ran without writing a reply.
        if (StringUtils.isNotEmpty(errorMsg)) {
            ApiResponse response = new ApiResponse();
            response.setCode(1);
            response.setData(null);
            response.setMsg(errorMsg);
            writeJson(JSONUtils.toString(response), exchange);
        }

    }

    private boolean checkUrl(String url, HttpExchange exchange) throws IOException {
        boolean result = false;
        if (url == null) {
            return false;
        }

        String ip = null;
        try {
            final int strEndIndex = url.indexOf("/monitor/goldeye");
            if (!url.startsWith("http://") || strEndIndex < 0) {
                throw new IllegalArgumentException("not a monitor url: " + url);
            }
            URL destUrl = new URL(url);
            if (!"http".equalsIgnoreCase(destUrl.getProtocol()) || destUrl.getUserInfo() != null) {
                throw new IllegalArgumentException("not a monitor url: " + url);
            }
            ip = destUrl.getHost();

            List<ServiceInfo> serviceInfoList = ServiceInfoFactory.get().getServiceList();
            for (ServiceInfo serviceInfo : serviceInfoList) {
                if (serviceInfo.getIp().equals(ip) || serviceInfo.getHostIp().equals(ip)) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            // Parse failures and errors while reading the service list all end as a rejection
            // rather than propagating.
            SafeLogUtils.error(EyeProxyHandler.class, "checkUrl exception", e);
            result = false;
        }

        if (!result) {
            ApiResponse response = new ApiResponse();
            response.setCode(-1);
            response.setData(null);
            response.setMsg(LangRes.get("EyeProxyHandler_0", "当前IP[{0}]已不存在,请刷新注册中心重试", ip));
            String responseStr = JSONUtils.toString(response);

            writeJson(responseStr, exchange);
        }
        return result;
    }


    private void parseParamsForOpLog(HttpExchange exchange, Map<String, String> params) {

        String url = params.get("url");
        if (url == null) return;

        String[] urlSegments = url.split("/");

        if (urlSegments.length < 6) return;

        String ip = "";

        // With IPv6 preferred, the port is cut at the last colon, e.g. "[::1]:8080" gives "[::1]";
        // otherwise everything before the first colon is kept.
        if (NetAddressUtils.isPreferIPv6()) {
            ip = urlSegments[2].substring(0,urlSegments[2].lastIndexOf(":"));
        } else {
            ip = urlSegments[2].split(":")[0];
        }

        String action = urlSegments[5];
        if (action.contains("threaddump")) {
        }
        if (action.contains("metric")) {
        }
        if (action.contains("datasource")) {
        }

        if (action.contains("meminfo")) {
        }

        if (action.contains("topCommand")) {
        }

        if (action.contains("temptable")) {
        }
        if (action.contains("algoXNodeCheck")) {
        }
    }

    /**
     * Uses the same segment layout as parseParamsForOpLog but takes the host before the first
     * colon regardless of the IPv6 preference.
     */
    private void parseParamsForOpLogWithError(HttpExchange exchange, Map<String, String> params, Exception e) {

        String url = params.get("url");
        if (url == null) return;

        String[] urlSegments = url.split("/");
        String ip = urlSegments[2].split(":")[0];
        String action = urlSegments[5];

        if (action.contains("threaddump")) {
        }
        if (action.contains("metric")) {
        }
        if (action.contains("mqconsumermanage")) {
        }
        if (action.contains("datasource")) {
        }

        if (action.contains("meminfo")) {
        }

        if (action.contains("topCommand")) {
        }

        if (action.contains("temptable")) {
        }
        if (action.contains("algoXNodeCheck")) {
        }
    }

}
