// Stand-in for the host platform: sets a new request context on the current thread for background work.
package kd.bos.context;

public class RequestContextCreator {

    public static RequestContext createBatch(String tenantId, String accountId, String userId) {
        RequestContext rc = new RequestContext();
        rc.setTenantId(tenantId);
        rc.setAccountId(accountId);
        rc.setCurrUserId(Long.parseLong(userId));
        RequestContext.set(rc);
        return rc;
    }
}
