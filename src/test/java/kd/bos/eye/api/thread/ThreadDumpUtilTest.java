/*
 * Checks which request contexts ThreadDumpUtil.isSupportTerminationSql accepts, first with
 * ksql.timeout.cancel.enable set to false and then set to true, across several tenant and account
 * id pairs.
 */
package kd.bos.eye.api.thread;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.eye.EyeTestSupport;

public class ThreadDumpUtilTest {

    /**
     * Builds a fresh context that holds only the given tenant and account ids, and asks whether
     * SQL termination is supported for it.
     */
    private static boolean supported(String tenantId, String accountId) {
        RequestContext rc = RequestContext.create(false);
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        return ThreadDumpUtil.isSupportTerminationSql(rc);
    }

    @Test
    public void supportsOnlyCancelableSysDatabases() throws Exception {
        EyeTestSupport.start();
        // With cancelling turned off, the pair is expected to be refused.
        System.setProperty("ksql.timeout.cancel.enable", "false");
        assertFalse(supported("t2", "a2"));
        System.setProperty("ksql.timeout.cancel.enable", "true");
        try {
            assertTrue(supported("t1", "a1"));
            // Accepting t1 with a1 but refusing t1 with another or an empty account id shows that
            // the match needs both ids.
            assertFalse(supported("t9", "a9"));
            assertFalse(supported("t1", "a9"));
            assertFalse(supported("t1", ""));
        } finally {
            // Cleared in finally so later tests see the property unset even when an assertion
            // fails.
            System.clearProperty("ksql.timeout.cancel.enable");
        }
    }
}
