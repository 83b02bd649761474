/* Stand-in for the platform's system parameter service: an org's app parameters, kept in tmc_appparam (no row, no value). */
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamServiceHelper {
    public static Object getAppParameter(AppParam param, String key) {
        QFilter filter = new QFilter("app", "=", param.getAppId()).and(new QFilter("org", "=", param.getOrgId()))
                .and(new QFilter("param", "=", key));
        return QueryServiceHelper.query("tmc_appparam", "value", filter.toArray()).stream()
                .map(row -> row.get("value")).findFirst().orElse(null);
    }
}
