/*
 * Queries armor/apilink over a fixed 100-second window and checks the per-resource link list and
 * its order by total QPS. It also checks per-link rates, tenant and app lists, the four filters,
 * and the failure on a bad date. links() renders each link as resource=totalQps in reply order, so
 * one string captures both the contents and the sort.
 */
package kd.bos.eye.api.armor;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import kd.bos.eye.EyeTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Over the test host state's "reports" of 2026-01-01 10:00:00 to 10:01:40 (100 s).
 */
public class ApiLinkTest {

    /**
     * Spaces in the dates are URL-encoded as %20.
     */
    private static final String WINDOW = "armor/apilink?startDate=2026-01-01%2010:00:00&endDate=2026-01-01%2010:01:40";

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
    }

    private static JSONObject query(String filter) throws Exception {
        String[] reply = EyeTestSupport.get(WINDOW + filter);
        assertEquals(reply[1], "200", reply[0]);
        return JSON.parseObject(reply[1]);
    }

    private static String links(JSONObject reply) {
        StringBuilder links = new StringBuilder();
        for (Object link : reply.getJSONObject("data").getJSONArray("apiLinkList")) {
            links.append(' ').append(((JSONObject) link).getString("resource")).append('=').append(((JSONObject) link).getDoubleValue("totalQps"));
        }
        return links.toString().trim();
    }

    @Test
    public void linksOfTheWindowSortedByQps() throws Exception {
        JSONObject reply = query("");
        JSONObject data = reply.getJSONObject("data");
        assertEquals("mservice-web", data.getString("appName"));
        assertEquals("/kapi/pay=12.0 /kapi/order=8.0", links(reply));
        JSONObject order = data.getJSONArray("apiLinkList").getJSONObject(1);
        // Computed doubles, compared with a small tolerance.
        assertEquals(0.2, order.getDoubleValue("blockQps"), 1e-9);
        assertEquals(15.0, order.getDoubleValue("avgRt"), 1e-9);
        // The tenant ids seen in the window are listed in order, without repeats.
        assertEquals(Arrays.asList("t1", "t2", "t9"), data.getJSONArray("tenantIds"));
        assertEquals(2, data.getJSONArray("appNameList").size());
    }

    @Test
    public void filters() throws Exception {
        // Each filter narrows the list: by tenant, by instance, by a substring of the resource,
        // and by app, where fi has its own resource.
        assertEquals("/kapi/pay=2.0", links(query("&tenantId=t2")));
        assertEquals("/kapi/order=3.0", links(query("&selectInstanceId=web-2")));
        assertEquals("/kapi/order=8.0", links(query("&searchKey=ord")));
        assertEquals("/kapi/voucher=1.0", links(query("&selectAppName=fi")));
    }

    @Test
    public void malformedDate() throws Exception {
        // A date that cannot be parsed gives code -1.
        assertEquals(-1, JSON.parseObject(EyeTestSupport.get("armor/apilink?startDate=yesterday")[1]).getIntValue("code"));
    }
}
