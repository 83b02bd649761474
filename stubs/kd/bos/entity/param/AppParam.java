/* Stand-in for the platform's app parameter key: the app and the org whose parameters are read. */
package kd.bos.entity.param;

public class AppParam {
    private final String appId;
    private final Long orgId;

    public AppParam(String viewType, String appId, String orgFuncId, Long orgId, Long acctBookId, Long entityId) {
        this.appId = appId;
        this.orgId = orgId;
    }

    public String getAppId() {
        return appId;
    }

    public Long getOrgId() {
        return orgId;
    }
}
