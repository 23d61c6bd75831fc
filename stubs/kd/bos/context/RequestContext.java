// Stand-in for the hosting platform's request context: the tenant, account and trace of the current thread.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {
    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        return rc == null ? create() : rc;
    }

    public static RequestContext create() {
        return create(true);
    }

    public static RequestContext create(boolean setCurrent) {
        RequestContext rc = new RequestContext();
        if (setCurrent) {
            CURRENT.set(rc);
        }
        return rc;
    }

    public static RequestContext copyAndSet(RequestContext source) {
        RequestContext rc = new RequestContext();
        rc.tenantId = source.tenantId;
        rc.accountId = source.accountId;
        rc.traceId = source.traceId;
        CURRENT.set(rc);
        return rc;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }
}
