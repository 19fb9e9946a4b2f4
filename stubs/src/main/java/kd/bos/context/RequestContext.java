package kd.bos.context;

import kd.bos.host.Host;

/**
 * Stand-in for the host platform: the user and organization of the current request.
 */
public class RequestContext {

    public static RequestContext get() {
        return new RequestContext();
    }

    public long getCurrUserId() {
        return Host.get().userId;
    }

    public String getUserId() {
        return String.valueOf(Host.get().userId);
    }

    public long getOrgId() {
        return Host.get().orgId;
    }
}
