/*
 * Covers the operation log. Saving an RPC timeout through config/rpc must write exactly one oplog
 * row with the admin user, the loopback address, type EDIT and its description, while the other
 * post writes none. It also checks that OpLogTaskService first runs scheduled work after the delay
 * and keeps running it each period, though every run throws.
 */
package kd.bos.eye.api.oplog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.eye.EyeTestSupport;
import kd.bos.eye.api.config.manager.RpcConfigManager;

public class OpLogTest {

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
        EyeTestSupport.waitUntil(() -> RpcConfigManager.getEyeConfigService() != null);
    }

    @Test
    public void savesAreRecordedWithUserAddressAndTime() throws Exception {
        // Only rows from this moment on are read, so entries from earlier runs or tests are not
        // counted.
        java.sql.Timestamp before = new java.sql.Timestamp(System.currentTimeMillis());
        // This requestType 1 post must add no row; the single row expected below comes from the
        // requestType 2 post.
        EyeTestSupport.post("config/rpc", "{\"requestType\":1,\"page\":1,\"size\":5}");
        EyeTestSupport.post("config/rpc", "{\"requestType\":2,\"page\":1,\"size\":5,\"apiName\":\"OpLogService.run\",\"timeout\":\"100\"}");
        List<Map<String, Object>> rows = EyeTestSupport.query("select * from t_monitor_oplog where fmodule = ? and fcreatetime >= ?", "超时设置", before);
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0);
        assertEquals(EyeTestSupport.ADMIN, row.get("fusername"));
        assertEquals("127.0.0.1", row.get("fip"));
        assertEquals("EDIT", row.get("ftype"));
        assertEquals("修改超时时间", row.get("fdesc"));
    }

    @Test
    public void workRunsAtDelayAndPeriodDespiteFailures() throws Exception {
        // Three runs are required, so the schedule must survive the exception each run throws; the
        // delay is 300 ms and the period 50 ms.
        CountDownLatch runs = new CountDownLatch(3);
        AtomicLong first = new AtomicLong();
        long start = System.nanoTime();
        OpLogTaskService.registScheduleWork(() -> {
            first.compareAndSet(0, System.nanoTime());
            runs.countDown();
            throw new IllegalStateException("failing run");
        }, 300, 50, TimeUnit.MILLISECONDS);
        assertTrue(runs.await(5, TimeUnit.SECONDS));
        // The first run may come no sooner than 290 ms after start, 10 ms below the 300 ms delay.
        assertTrue(TimeUnit.NANOSECONDS.toMillis(first.get() - start) >= 290);
    }
}
