/* Stand-in for the platform's request context: the current user and org, set by the host. */
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Store;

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

    /** The current user's name (the stand-in entity bos_user), empty when the user is not stored. */
    public String getUserName() {
        DynamicObject user = Store.get("bos_user", userId);
        return user == null ? "" : user.getString("name");
    }

    public long getOrgId() {
        return orgId;
    }

    public void setUser(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }
}
