// Stand-in for the hosting platform's temp-table pool MXBean: this instance's pool figures from the host state's "pkTempTable".
package kd.bos.db.pktemptable.metric;

import com.alibaba.fastjson.JSONObject;

import kd.bos.instance.Instance;
import kd.bos.launcher.HostState;

public class PKTempTableMXBeanImpl {
    private static final PKTempTableMXBeanImpl INSTANCE = new PKTempTableMXBeanImpl();

    public static PKTempTableMXBeanImpl getInstance() {
        return INSTANCE;
    }

    public PKTempTableConfigSnapshot getConfig() {
        return new PKTempTableConfigSnapshot(System.getProperties());
    }

    private long figure(String name) {
        JSONObject pools = HostState.object("pkTempTable").getJSONObject("pools");
        JSONObject pool = pools == null ? null : pools.getJSONObject(Instance.getInstanceId());
        return pool == null ? 0L : pool.getLongValue(name);
    }

    public long getPoolSize() {
        return figure("poolSize");
    }

    public long getBorrowedCount() {
        return figure("borrowedCount");
    }

    public long getCreateCount() {
        return figure("createCount");
    }

    public long getReuseCount() {
        return figure("reuseCount");
    }

    public long getDropCount() {
        return figure("dropCount");
    }

    public long getTimeoutCount() {
        return figure("timeoutCount");
    }
}
