/*
 * Drives the trace endpoint over HTTP through EyeTestSupport for a one-day window. The tests check
 * the returned list, the per-service counts and the cluster name, the narrowing by appName, and
 * the answers when tracing is off or a date cannot be parsed. They also check the static trace UI
 * pages. Each test that changes a system property clears it in a finally block, so the other tests
 * run with defaults.
 */
package kd.bos.eye.api.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.eye.EyeTestSupport;

public class TraceHandlerV2Test {
    /**
     * Covers all of 2026-01-01: %20 is the URL-encoded space between date and time, and the end
     * bound is the last millisecond of that day.
     */
    private static final String DAY = "trace?startDate=2026-01-01%2000:00:00.000&endDate=2026-01-01%2023:59:59.999";

    @BeforeClass
    public static void start() throws Exception {
        EyeTestSupport.start();
    }

    @Test
    public void listsTracesOfTheWindowWithCountsPerService() throws Exception {
        // statMap is only expected while monitor.trace.query.optimize is false; the last assertion
        // of this test checks that it is absent once the property is cleared.
        System.setProperty("monitor.trace.query.optimize", "false");
        try {
            // get returns a status and body pair; index 1 is the body, whose data member holds the
            // result.
            JSONObject data = JSON.parseObject(EyeTestSupport.get(DAY)[1]).getJSONObject("data");
            assertEquals(3, data.getJSONArray("list").size());
            assertEquals(2, data.getJSONObject("statMap").getIntValue("svcA"));
            assertEquals(1, data.getJSONObject("statMap").getIntValue("svcB"));
            assertEquals("demo", data.getString("clusterName"));

            // Adding appName=fi narrows the same window to the single trace tr3.
            data = JSON.parseObject(EyeTestSupport.get(DAY + "&appName=fi")[1]).getJSONObject("data");
            assertEquals(1, data.getJSONArray("list").size());
            assertEquals("tr3", data.getJSONArray("list").getJSONObject(0).getJSONObject("sourceAsMap").getString("traceId"));
        } finally {
            System.clearProperty("monitor.trace.query.optimize");
        }
        assertFalse(JSON.parseObject(EyeTestSupport.get(DAY)[1]).getJSONObject("data").containsKey("statMap"));
    }

    @Test
    public void answersDisabledAndBadDates() throws Exception {
        // With gov.trace.enable set to false, the data member answers enable as "false" in place
        // of a trace list.
        System.setProperty("gov.trace.enable", "false");
        try {
            assertEquals("false", JSON.parseObject(EyeTestSupport.get(DAY)[1]).getJSONObject("data").getString("enable"));
        } finally {
            System.clearProperty("gov.trace.enable");
        }
        // A startDate with no time part and no endDate is answered with code 1 and a message that
        // names ParseException.
        JSONObject bad = JSON.parseObject(EyeTestSupport.get("trace?startDate=2026-01-01")[1]);
        assertEquals(1, bad.getIntValue("code"));
        assertTrue(bad.getString("msg").contains("ParseException"));
    }

    @Test
    public void servesTraceUiAndWebPort() throws Exception {
        // Index 0 is the status as text; the UI index comes back as 202 with links rooted at
        // /monitor/eye/tc/, while an unknown file under tc/ gives 404.
        String[] index = EyeTestSupport.get("tc/");
        assertEquals("202", index[0]);
        assertTrue(index[1].contains("href=\"/monitor/eye/tc/\""));
        assertEquals("404", EyeTestSupport.get("tc/missing.js")[0]);
    }
}
