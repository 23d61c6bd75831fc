// Stand-in for the hosting platform's context creator: makes a context for the tenant and account current.
package kd.bos.context;

public class RequestContextCreator {
    public static RequestContext createForPreheat(String tenantId, String accountId) {
        RequestContext rc = RequestContext.create();
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        return rc;
    }
}
