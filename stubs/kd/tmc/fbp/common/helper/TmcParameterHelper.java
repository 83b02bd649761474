/*
 * Replacement for the maker's app parameter helper. An org's app parameters are rows of the
 * stand-in entity tmc_appparam (app, org, param, value); a parameter with no row has no value.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcParameterHelper {
    public static Object getAppParameter(String appId, long orgId, String key) {
        QFilter filter = new QFilter("app", "=", appId).and(new QFilter("org", "=", orgId)).and(new QFilter("param", "=", key));
        return QueryServiceHelper.query("tmc_appparam", "value", filter.toArray()).stream()
                .map(row -> row.get("value")).findFirst().orElse(null);
    }

    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        Object value = getAppParameter(appId, orgId, key);
        return value instanceof Boolean ? (Boolean)value : value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }
}
