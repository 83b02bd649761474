/* Stand-in for the platform's request context: the current user and org, set by the host. */
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long userId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setUser(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }
}
