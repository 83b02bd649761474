/*
 * Replacement for the maker's app parameter helper. An org's app parameters are read through the
 * platform's parameter service (rows of tmc_appparam); the parameters read here are check boxes, so
 * one with no stored row reads as its default, false.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class TmcParameterHelper {
    public static Object getAppParameter(String appId, long orgId, String key) {
        Object value = SystemParamServiceHelper.getAppParameter(new AppParam(null, appId, null, orgId, 0L, 0L), key);
        return value == null ? Boolean.FALSE : value;
    }

    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        Object value = getAppParameter(appId, orgId, key);
        return value instanceof Boolean ? (Boolean)value : "1".equals(value.toString()) || Boolean.parseBoolean(value.toString());
    }
}
