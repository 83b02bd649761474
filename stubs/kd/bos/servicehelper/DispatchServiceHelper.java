/*
 * Stand-in for the platform's dispatch to another app's service. The one service called is the
 * surety app's interest of deposits paid back: per deposit (fbd_suretybill: interest rate % a year
 * over 360 days, from its deposit date), repaid amount x rate x days to the end date.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.model.surety.SuretyEntryIntInfo;
import kd.tmc.fbp.common.util.DateUtils;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        if (!"suretyService".equals(service) || !"calIntForCdm".equals(method)) {
            throw new UnsupportedOperationException("no service " + cloud + "/" + app + "/" + service + "." + method);
        }
        Map<Long, BigDecimal> interests = new HashMap<>();
        for (SuretyEntryIntInfo info : (List<SuretyEntryIntInfo>)args[0]) {
            DynamicObject surety = BusinessDataServiceHelper.loadSingle(info.getSuretyBillId(), "fbd_suretybill");
            int days = DateUtils.getDiffDays(surety.getDate("bizdate"), info.getEndDate());
            interests.put(info.getSuretyBillId(), info.getRepayAmt().multiply(surety.getBigDecimal("interestrate"))
                    .multiply(new BigDecimal(days)).divide(new BigDecimal(36000), 2, RoundingMode.HALF_UP));
        }
        return interests;
    }
}
