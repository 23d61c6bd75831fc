package kd.bos.eye.api.armor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.service.EyeServerService;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Eye Grocery
 *
 */
public final class Grocery {

    /**
     * Rule type flow rule.
     */
    public static final String FLOW_RULE_TYPE = "flow";
    /**
     * Rule type degrade rule.
     */
    public static final String DEGRADE_RULE_TYPE = "degrade";
    /**
     * The get rules path.
     */
    public static final String GET_RULES_PATH = "getRules";
    /**
     * The set rules path.
     */
    public static final String SET_RULES_PATH = "setRules";
    /**
     * Read once when the class loads, so every caller in this JVM sees the same app name.
     */
    public static final String APP_NAME = Instance.getAppName();
    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * Built once; sent only on form posts that actually carry parameters.
     */
    private static final String HTTP_HEADER_CONTENT_TYPE_URLENCODED =
            ContentType.create("application/x-www-form-urlencoded").toString();
    /**
     * The interval of pushing the rule.
     */
    public static final int RULE_PUSH_INTERVAL =
            Integer.getInteger("monitor.push.rule.interval", 5000);
    /**
     * The get the rule from mc endpoint.
     */
    public static final String GET_DATA_FROM_MC = "/kapi/app/mc/DataSaveGetService";
    /**
     * The set the rule to mc endpoint.
     */
    public static final String SET_DATA_TO_MC = "/kapi/app/mc/DataSaveSetService";
    /**
     * Rules repository
     */
    private static final String RULES_WAREHOUSE_NAME =
            "armor-rules-warehouse-" + Instance.getClusterName().toLowerCase();
    /**
     * Logger for this class.
     */
    private static final Log logger = LogFactory.getLog(Grocery.class);
    private static AtomicBoolean isInit = new AtomicBoolean(true);

    /**
     * Returns all eye nodes known to the server.
     */
    public static ArrayList<EyeNodeInfo> getAllNodeInfo() {
       return  EyeServerService.getAllEyeNodes();
    }


    /**
     * Milliseconds, set by -Dmonitor.http.connect.timeout and 5000 by default. It is passed as
     * connectionTimeout, which bounds both the connect and the socket read.
     */
    private static final int HTTP_CONNECTION_TIMEOUT =
            Integer.getInteger("monitor.http.connect.timeout", 5000);
    /**
     * Milliseconds, set by -Dmonitor.http.request.timeout and 5000 by default. It bounds the wait
     * to lease a connection from the client's pool.
     */
    private static final int HTTP_REQUEST_TIMEOUT =
            Integer.getInteger("monitor.http.request.timeout", 5000);
    private static final String DEFAULT_CHARSET = "UTF-8";
    /**
     * HTTP prefix: http://
     */
    private static final String HTTP_PRE = "http://";

    /**
     * @param requestTimeout
     * @param connectionTimeout
     */
    private static HttpClient createHttpClient(final int requestTimeout,
                                               final int connectionTimeout) {
        // Each call builds a new client, and the caller must close it. useSystemProperties applies
        // the JVM proxy and TLS settings. connectionTimeout is used for both the connect and the
        // socket timeouts, and requestTimeout for leasing a connection.
        return HttpClientBuilder.create().useSystemProperties()
                .setDefaultRequestConfig(RequestConfig.custom()
                        .setSocketTimeout(connectionTimeout)
                        .setConnectionRequestTimeout(requestTimeout)
                        .setConnectTimeout(connectionTimeout)
                        .build())
                .build();
    }


    /**
     * Http Post To the target url
     *
     * @param ip     The target IP
     * @param port   The target port
     * @param params The http params
     * @param api    The api of the target
     */
    public static String httpPost(final String ip, final int port,
                                  Map<String, String> params, String api)
            throws IOException {
        return httpPost(ip, port, params, api, HTTP_REQUEST_TIMEOUT, HTTP_CONNECTION_TIMEOUT);
    }

    /**
     * Http Post To the target url
     *
     * @param ip                The target IP
     * @param port              The target port
     * @param params            The http params
     * @param api               The api of the target
     * @param requestTimeout    The request timeout
     * @param connectionTimeout The connection timeout
     */
    public static String httpPost(final String ip, final int port,
                                  Map<String, String> params, String api,
                                  final int requestTimeout, final int connectionTimeout) throws IOException {
        HttpClient httpClient = null;
        try {
            // The client is created inside try, so finally closes it even when building the URL or
            // executing the request throws.
            httpClient = createHttpClient(requestTimeout, connectionTimeout);
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(HTTP_PRE);
            urlBuilder.append(ip).append(':').append(port)
                    .append('/').append(api);
            // A null map is treated like an empty one: the POST goes out with no body and no
            // Content-Type header.
            if (params == null) {
                params = Collections.emptyMap();
            }
            HttpPost httpPost = new HttpPost(urlBuilder.toString());
            if (params != null && params.size() > 0) {
                List<NameValuePair> list = new ArrayList<>(params.size());
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }
                // Pairs are form-encoded as UTF-8, in the map's iteration order.
                httpPost.setEntity(new UrlEncodedFormEntity(list, Consts.UTF_8));
                httpPost.setHeader(HTTP_HEADER_CONTENT_TYPE, HTTP_HEADER_CONTENT_TYPE_URLENCODED);
            }
            HttpResponse execute = httpClient.execute(httpPost);
            HttpEntity entity = execute.getEntity();
            // UTF-8 is used only when the response declares no charset. EntityUtils fails if the
            // response has no entity.
            return EntityUtils.toString(entity, Charset.forName(DEFAULT_CHARSET));
        } finally {
            // HttpClientBuilder builds a CloseableHttpClient, so this closes the client's
            // connections after every call.
            if (httpClient instanceof CloseableHttpClient) {
                ((CloseableHttpClient) httpClient).close();
            }
        }
    }

    /**
     * Http Post To the target url
     *
     * @param ip   The target IP
     * @param port The target port
     * @param json The json data
     * @param api  The api of the target
     */
    public static String httpPost(final String ip, final int port, String json, String api)
            throws IOException {
        return httpPost(ip, port, json, api, HTTP_REQUEST_TIMEOUT, HTTP_CONNECTION_TIMEOUT);
    }

    /**
     * Http Post To the target url
     *
     * @param json    The  json Data
     * @param api               The api of the target
     * @param requestTimeout    The request timeout
     * @param connectionTimeout The connection timeout
     */
    public static String httpPost(final String ip, final int port, String json,
                                  String api, final int requestTimeout, final int connectionTimeout)
            throws IOException {
        // Created before try: if creation throws, there is nothing to close.
        HttpClient httpClient = createHttpClient(requestTimeout, connectionTimeout);
        try {
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(HTTP_PRE);
            urlBuilder.append(ip).append(':').append(port).append('/').append(api);
            HttpPost httpPost = new HttpPost(urlBuilder.toString());
            // A null or empty json sends a bare POST, without the JSON content type and without
            // the proxy header.
            if (StringUtils.isNotEmpty(json)) {
                httpPost.setEntity(new StringEntity(json, Consts.UTF_8));
                httpPost.setHeader(HTTP_HEADER_CONTENT_TYPE, "application/json");
                // The proxy header travels only with a JSON body.
                httpPost.setHeader(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
            }
            HttpResponse execute = httpClient.execute(httpPost);
            HttpEntity entity = execute.getEntity();
            return EntityUtils.toString(entity, Charset.forName(DEFAULT_CHARSET));
        } finally {
            if (httpClient instanceof CloseableHttpClient) {
                ((CloseableHttpClient) httpClient).close();
            }
        }
    }

    /**
     * @return the app names of all eye nodes
     */
    public static Set<String> getAppNames() {
        // Duplicate app names across nodes collapse into one entry. No nodes gives an empty set.
        ArrayList<EyeNodeInfo> allNodeInfo = getAllNodeInfo();

        Set<String> appNames=new HashSet<>(8);
        for(EyeNodeInfo nodeInfo:allNodeInfo){
            appNames.add(nodeInfo.getAppName());
        }
        return appNames;
    }

}
