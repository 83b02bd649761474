/* Stand-in for the platform's system parameter service: an org's app parameters, kept in tmc_appparam. */
package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;
import kd.tmc.fbp.common.helper.TmcParameterHelper;

public class SystemParamServiceHelper {
    public static Object getAppParameter(AppParam param, String key) {
        return TmcParameterHelper.getAppParameter(param.getAppId(), param.getOrgId(), key);
    }
}
