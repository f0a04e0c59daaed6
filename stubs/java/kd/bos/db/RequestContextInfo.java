// Stand-in for the host platform: the database layer's view of the current request context.
package kd.bos.db;

import kd.bos.context.RequestContext;

public class RequestContextInfo {
    private final String tenantId;

    private RequestContextInfo(String tenantId) {
        this.tenantId = tenantId;
    }

    public static RequestContextInfo get() {
        return new RequestContextInfo(RequestContext.get().getTenantId());
    }

    public String getTenantId() {
        return tenantId;
    }
}
