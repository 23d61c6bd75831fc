/*
 * Builds one HttpServer, gives it a pool of 16 worker threads, registers each monitor endpoint as
 * a context and only then starts listening. The server sits in a static field that createContext
 * reuses, so EyeExtendedHandlerRegister and other callers can add contexts later. start must have
 * run first, because until then the field holds no server. Both methods lock the class, so a
 * registration from another thread while start runs waits until start has finished.
 */
package kd.bos.eye;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import kd.bos.eye.api.algox.FlinkProxyApiHandler;
import kd.bos.eye.api.algox.FlinkResourceHandler;
import kd.bos.eye.api.appha.handler.AppHealthCheckHandler;
import kd.bos.eye.api.appha.handler.AppHealthQueryHandler;
import kd.bos.eye.api.appha.handler.ExceptionQueryHandler;
import kd.bos.eye.api.appha.handler.HealthIndicatorConfigHandler;
import kd.bos.eye.api.appinfo.AppInfoApiHandler;
import kd.bos.eye.api.armor.APILinkHandler;
import kd.bos.eye.api.armor.DegradeHandler;
import kd.bos.eye.api.armor.FlowHandler;
import kd.bos.eye.api.config.DbConfigHandler;
import kd.bos.eye.api.config.GovernConfigHandler;
import kd.bos.eye.api.config.RpcConfigHandler;
import kd.bos.eye.api.dashboard.metrics.MetricsConfigHandler;
import kd.bos.eye.api.dashboard.metrics.QueryMetricsHandler;
import kd.bos.eye.api.dlock.DLockApiHandler;
import kd.bos.eye.api.limiter.LimiterSceneHandler;
import kd.bos.eye.api.localcache.LocalCacheInfoApiHandler;
import kd.bos.eye.api.pktemptable.PKTempTableHandler;
import kd.bos.eye.api.prometheus.BizClusterMetricsHandler;
import kd.bos.eye.api.prometheus.BizMetricsHandler;
import kd.bos.eye.api.prometheus.ClusterMetricsHandler;
import kd.bos.eye.api.prometheus.MetricsHandler;
import kd.bos.eye.api.trace.TraceHandlerV2;
import kd.bos.eye.api.trace.TraceResourceHandler;
import kd.bos.eye.api.trace.WebPortHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Opens the monitor's HTTP server on EYE_HTTP_PORT (default 9999) and mounts its handlers under /monitor/eye/.
 */
public class EyeServerMain {
    private static final Log log = LogFactory.getLog(EyeServerMain.class);
    /**
     * Every path below is appended straight to this prefix, so the prefix keeps its trailing
     * slash; e.g. BASE + "trace" mounts at /monitor/eye/trace.
     */
    private static final String BASE = "/monitor/eye/";
    /**
     * Assigned by start and null until then; a second start points it at a new server.
     */
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        // A non-numeric EYE_HTTP_PORT makes parseInt throw NumberFormatException, so start fails
        // before any socket is bound.
        int port = Integer.parseInt(System.getProperty("EYE_HTTP_PORT", "9999"));
        // A backlog of 0 lets the platform choose its default queue length for pending
        // connections.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        // At most 16 exchanges are handled at once; further requests wait in the executor's queue
        // rather than getting new threads.
        server.setExecutor(Executors.newFixedThreadPool(16));
        createContext(BASE + "proxy", new EyeProxyHandler(true));
        // proxyhtml is its own context, and the server routes to the context with the longest
        // matching path, so /monitor/eye/proxyhtml requests reach this handler and not the one
        // mounted at proxy.
        createContext(BASE + "proxyhtml", new EyeProxyHandler(true, true));
        // A path ending in '/' covers everything beneath it, e.g. /monitor/eye/algoxfp/x reaches
        // this handler.
        createContext(BASE + "algoxfp/", new FlinkProxyApiHandler());
        createContext(BASE + "algox/", new FlinkResourceHandler("/algox", "algox"));
        createContext(BASE + "tc/", new TraceResourceHandler("/tc", "tc"));
        createContext(BASE + "trace", new TraceHandlerV2());
        createContext(BASE + "webport", new WebPortHandler());
        createContext(BASE + "appinfo", new AppInfoApiHandler());
        createContext(BASE + "appha/check", new AppHealthCheckHandler());
        createContext(BASE + "appha/query", new AppHealthQueryHandler());
        createContext(BASE + "appha/exception", new ExceptionQueryHandler());
        createContext(BASE + "appha/indicatorconfig", new HealthIndicatorConfigHandler());
        createContext(BASE + "armor/apilink", new APILinkHandler());
        createContext(BASE + "armor/flow", new FlowHandler());
        createContext(BASE + "armor/degrade", new DegradeHandler());
        createContext(BASE + "config/db", new DbConfigHandler());
        createContext(BASE + "config/govern", new GovernConfigHandler());
        createContext(BASE + "config/rpc", new RpcConfigHandler());
        createContext(BASE + "dashboard/metricsconfig", new MetricsConfigHandler());
        createContext(BASE + "dashboard/querymetrics", new QueryMetricsHandler());
        // The dlock handler is given the same path it is mounted at.
        createContext(BASE + "dlock", new DLockApiHandler(BASE + "dlock"));
        createContext(BASE + "ratelimiter/", new LimiterSceneHandler());
        createContext(BASE + "localcacheinfo", new LocalCacheInfoApiHandler());
        createContext(BASE + "pktemptable/", new PKTempTableHandler());
        createContext(BASE + "prometheusmetrics", new MetricsHandler());
        createContext(BASE + "clusterprometheusmetrics", new ClusterMetricsHandler());
        createContext(BASE + "biz/prometheusmetrics", new BizMetricsHandler());
        createContext(BASE + "biz/clusterprometheusmetrics", new BizClusterMetricsHandler());
        // Contexts added later through createContext join the already running server.
        server.start();
        log.info("monitor http server started on port " + port);
    }

    /**
     * Registering the same path twice makes HttpServer.createContext throw
     * IllegalArgumentException.
     */
    public static synchronized void createContext(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }
}
