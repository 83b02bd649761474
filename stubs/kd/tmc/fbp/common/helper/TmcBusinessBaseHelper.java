/*
 * Replacement for the maker's business base helper: exchange rates of a rate table, read from the
 * rows of bd_exrate (table, source currency, target currency, rate, effective date); the rate in
 * force on a date is the one with the latest effective date not after it.
 */
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBusinessBaseHelper {
    /** The rate from each source currency to the target one; a missing rate is an error. */
    public static Map<Long, BigDecimal> getExChangeMapByTable(long rateTableId, List<Long> srcCurrencyIds, long tgtCurrencyId, Date date) {
        Map<Long, BigDecimal> rates = new HashMap<>(srcCurrencyIds.size());
        for (Long srcCurrencyId : srcCurrencyIds) {
            if (srcCurrencyId == tgtCurrencyId) {
                rates.put(srcCurrencyId, BigDecimal.ONE);
                continue;
            }
            QFilter filter = new QFilter("exratetable", "=", rateTableId).and(new QFilter("orgcur", "=", srcCurrencyId))
                    .and(new QFilter("cur", "=", tgtCurrencyId)).and(new QFilter("effectdate", "<=", date));
            DynamicObjectCollection rate = QueryServiceHelper.query("bd_exrate", "excval", filter.toArray(), "effectdate desc", 1);
            if (rate.isEmpty()) {
                throw new KDBizException(String.format("汇率表中没有币别%s到币别%s在该日期的汇率。", srcCurrencyId, tgtCurrencyId));
            }
            rates.put(srcCurrencyId, rate.get(0).getBigDecimal("excval"));
        }
        return rates;
    }
}
