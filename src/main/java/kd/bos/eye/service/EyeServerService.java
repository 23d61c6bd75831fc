/*
 * Lifecycle service that starts the eye monitoring server and its configuration services, and
 * offers static helpers that read the cluster node registry. start runs EyeServerMain.start, then
 * tries to register extended handlers through reflection, then hands configuration setup to a
 * one-off background thread. The node helpers all read ClusterInstances.getAllOriginNodesString,
 * whose values are parsed as JSON node descriptions and whose keys are cut at the first '(' to get
 * instance names.
 */
package kd.bos.eye.service;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.eye.EyeServerMain;
import kd.bos.eye.api.alarm.AlarmConfigManager;
import kd.bos.eye.api.alarm.record.task.AlarmRecordTask;
import kd.bos.eye.api.appha.helper.HealthIndicatorConfigHelper;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.armor.config.manager.EyeDegradeRuleManager;
import kd.bos.eye.api.armor.config.manager.EyeFlowRuleManager;
import kd.bos.eye.api.config.manager.DbConfigManager;
import kd.bos.eye.api.config.manager.GovernConfigManager;
import kd.bos.eye.api.config.manager.RpcConfigManager;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.api.dashboard.metrics.commom.ApiMetricsCollector;
import kd.bos.eye.api.dashboard.metrics.query.sessions.OnlineSessionCollector;
import kd.bos.eye.api.flamegraphs.task.FlameGraphWork;
import kd.bos.eye.api.home.TopoHandler;
import kd.bos.eye.api.limiter.manager.LimiterSceneManager;
import kd.bos.eye.api.log.ruleconfig.LoggerRuleMgrService;
import kd.bos.eye.api.oplog.OpLogTaskService;
import kd.bos.eye.api.thread.ThreadDumpParamHook;
import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.api.thread.timeout.service.EyeThreadTimeoutService;
import kd.bos.eye.api.threadpool.ThreadPoolInfoHook;
import kd.bos.eye.api.unifiedmetrics.impl.MetricSpiServiceLoaderImpl;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.framework.lifecycle.Service;
import kd.bos.framework.zoowhisper.ZooEventifyCenter;
import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;
import kd.bos.govern.eventdata.EventTypeManager;
import kd.bos.govern.timeout.ThreadTimeoutManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;

/**
 * Eye服务入口服务
 *
 */
public class EyeServerService implements Service {

    private static final Log log = LogFactory.getLog(EyeServerService.class);

    /**
     * Set true only when start gets through without an IOException; stop just clears it.
     */
    private boolean started = false;

    @Override
    public String getName() {
        return "EyeServerService";
    }

    @Override
    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        // Only IOException is caught here, and it leaves started false; other exceptions propagate
        // from start.
        try {
            EyeServerMain.start();
            registerEyeExtendedHandler();
            startEyeConfigService();
        } catch (IOException e) {
            log.error("EyeServerService start failed", e);
            return;
        }

        started = true;
    }

    /**
     * The register class is looked up by name at runtime, so a missing class or a failing register
     * call is logged as a warning and startup continues. Details are logged only when the system
     * property eye.server.start.log is "true".
     */
    private void registerEyeExtendedHandler() {
        try {
            Class<?> registerClass = Class.forName("kd.bos.eye.EyeExtendedHandlerRegister");
            Method registerMethod = registerClass.getMethod("register");
            registerMethod.setAccessible(true);
            // invoke with a null target requires register to be a static method.
            registerMethod.invoke(null);
        } catch (Throwable e) {
            Throwable cause = e;
            log.warn("registerEyeExtendedHandler failed...");
            if (cause instanceof InvocationTargetException) {
                // Reflection wraps errors thrown inside register; unwrapping logs the real cause.
                cause = ((InvocationTargetException) cause).getTargetException();
            }
            if (Boolean.getBoolean("eye.server.start.log")) {
                log.warn(cause);
            }
        }
    }

    /**
     * eye 配置类的服务
     */
    private void startEyeConfigService() {
        // Set on the calling thread, so the eye timeout service is in place as soon as start
        // returns.
        ThreadTimeoutManager.setThreadTimeoutService(new EyeThreadTimeoutService());
        // start does not wait for this task, so isStarted can report true before these
        // registrations have finished; inside the task the steps run in the order written.
        ThreadPools.executeOnce("startEyeConfigService-thread", () -> {
            EventTypeManager.init();
            DbConfigManager.initDbConfig();

            LoggerRuleMgrService.registerEyeConfigService();
            RpcConfigManager.registerEyeConfigService();
            GovernConfigManager.registerEyeConfigService();

            EyeFlowRuleManager.registerFlowRuleDataSource();
            EyeDegradeRuleManager.registerDegradeRuleDataSource();
            HealthIndicatorConfigHelper.initIndicatorConfigs();
            UnifiedConfigManager.registerEyeConfigService();
            AlarmConfigManager.registerEyeConfigService();

            // AlarmRecordTask is registered with the values 60 and 300 and FlameGraphWork with 60
            // and 86400 (one day), all in seconds.
            OpLogTaskService.registScheduleWork(new AlarmRecordTask(), 60, 300, TimeUnit.SECONDS);

            OpLogTaskService.registScheduleWork(new FlameGraphWork(), 60,
                    TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);

            ThreadPoolInfoHook.registerHook();

            MetricSpiServiceLoaderImpl.MetricsStorageConfigHook.registerHook();
            TopoHandler.TopoAnalysisConfigHook.registerHook();
            ThreadDumpParamHook.registerHook();
            OnlineSessionCollector.start();
            ApiMetricsCollector.registerApiMetrics();
            LimiterSceneManager.registerEyeConfigService();
            log.info("EyeConfigService start completed ...");
        });
    }

    @Override
    public void stop() {
        started = false;
    }

    /**
     * 获取eye节点对象
     *
     * @return 返回eye 节点
     */
    public static ArrayList<EyeNodeInfo> getAllEyeNodes() {
        ArrayList<EyeNodeInfo> list = new ArrayList<>();
        Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();

        // One value that fails to parse aborts the whole call with a RuntimeException; an empty
        // registry yields an empty list.
        nodesMap.forEach((k, v) -> {
            try {
                list.add(JSONUtils.cast(v, EyeNodeInfo.class, true));
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        });

        return list;
    }

    public static ArrayList<NodeInfo> getAllNodes() {
        ArrayList<NodeInfo> list = new ArrayList<>();
        Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();

        // Same parsing as getAllEyeNodes but into NodeInfo.
        nodesMap.forEach((k, v) -> {
            try {
                list.add(JSONUtils.cast(v, NodeInfo.class, true));
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        });
        return list;
    }

    /**
     * 获取所有实例节点
     *
     * @return 返回实列节点
     */
    public static List<String> getAllInstanceNodes() {
        Map<String, String> nodesMap = ClusterInstances.getAllOriginNodesString();
        List<String> allNodes = new ArrayList<>();
        // A key such as "name(x)" becomes "name"; keys without '(' are kept whole.
        nodesMap.forEach((k, item) -> allNodes.add(k.split("\\(")[0]));
        return allNodes;
    }

    public static List<String> getAllInstanceNodesForCrossCluster(String clusterName){

        // The local cluster is read directly; any other cluster is read through
        // getChildrenForCrossCluster under "<clusterName>/runtime/monitor/nodes", with the same
        // trimming of keys.
        if (Instance.getClusterName().equals(clusterName)){
            return getAllInstanceNodes();
        }

        ZooEventifyCenter zooEventify = ZooEventifyCenterFactory.getMessageCenter();
        Map<String, String> nodesMap = zooEventify.getChildrenForCrossCluster("configUrl",clusterName,clusterName+"/runtime/monitor/nodes");

        List<String> allNodes = new ArrayList<>();

        nodesMap.forEach((k, item) -> allNodes.add(k.split("\\(")[0]));

        return allNodes;
    }
}
