/*
 * Amounts of a trade bill computed from the bill itself: totals of the drafts, the whole-bill
 * discount interest and its shares, the discounted and collected amounts, and the sub-bill ranges
 * of a split.
 */
package kd.tmc.cdm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.DateUtils;

public class TradeBillAmountHelper {
    private static final BigDecimal PERCENT = new BigDecimal("0.01");

    /** The number of rows holding a draft, and the sum of their amounts. */
    public static Tuple<Integer, BigDecimal> sumDraftAmtAndCount(DynamicObject bill) {
        int count = 0;
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
            if (entry.getDynamicObject("draftbill") != null) {
                count++;
                amount = amount.add(nvl(entry.getBigDecimal("billamt")));
            }
        }
        return new Tuple<>(count, amount);
    }

    /**
     * The interest of the whole bill from the header rate, basis and discount days: each draft's
     * amount x rate x (days to its expiry - 1 + discount days) / basis; the payer pays the agreed
     * share of it, the rest is our discount interest. Empty when the rate or dates are missing.
     */
    public static Map<String, BigDecimal> calcDiscountInterest(DynamicObject bill) {
        Map<String, BigDecimal> result = new HashMap<>(4);
        Date bizDate = bill.getDate("bizdate");
        String interestDay = bill.getString("interestday");
        BigDecimal rate = nvl(bill.getBigDecimal("rate")).multiply(PERCENT).setScale(10, RoundingMode.HALF_UP);
        if (bizDate == null || interestDay == null || interestDay.isEmpty()) {
            return result;
        }
        DynamicObject currency = bill.getDynamicObject("currency");
        int precision = currency == null ? 2 : currency.getInt("amtprecision");
        bizDate = DateUtils.getDataFormat(bizDate, true);
        BigDecimal roughly = BigDecimal.ZERO;
        for (DynamicObject entry : bill.getDynamicObjectCollection("entrys")) {
            DynamicObject draft = entry.getDynamicObject("draftbill");
            if (draft == null || draft.getDate("draftbillexpiredate") == null) {
                continue;
            }
            Date expireDate = DateUtils.getDataFormat(draft.getDate("draftbillexpiredate"), true);
            int days = DateUtils.getDiffDays(bizDate, expireDate) - 1 + bill.getInt("discount_days");
            roughly = roughly.add(nvl(entry.getBigDecimal("billamt")).multiply(rate).multiply(new BigDecimal(days))
                    .divide(new BigDecimal(interestDay), precision, RoundingMode.HALF_UP));
        }
        BigDecimal payInterest = BigDecimal.ZERO;
        if (bill.getBoolean("ispaybyagree")) {
            payInterest = roughly.multiply(nvl(bill.getBigDecimal("agreerate")).multiply(PERCENT)).setScale(precision, RoundingMode.HALF_UP);
        }
        result.put("roughly_interest", roughly);
        result.put("payinterestamount", payInterest);
        result.put("discount_interest", roughly.subtract(payInterest));
        return result;
    }

    /** The discounted amount: the drafts' amount less our discount interest and the fee. */
    public static BigDecimal calcDiscAmt(DynamicObject bill) {
        return nvl(bill.getBigDecimal("amount")).subtract(nvl(bill.getBigDecimal("discount_interest")))
                .subtract(nvl(bill.getBigDecimal("poundage")));
    }

    /** The collected amount: the drafts' amount less the fee. */
    public static BigDecimal calcCollection(DynamicObject bill) {
        return nvl(bill.getBigDecimal("amount")).subtract(nvl(bill.getBigDecimal("poundage")));
    }

    /**
     * False when the interest the bank reports (our part and the payer's part) differs from the
     * bill's trial interest; true when they agree or the bank reported nothing.
     */
    public static boolean notConfirmDisounctInterest(DynamicObject bill) {
        BigDecimal ownBank = nvl(bill.getBigDecimal("owndiscountinterest"));
        BigDecimal payBank = nvl(bill.getBigDecimal("payinteramount_bank"));
        if (ownBank.signum() == 0 && payBank.signum() == 0) {
            return true;
        }
        return ownBank.compareTo(nvl(bill.getBigDecimal("discount_interest"))) == 0
                && payBank.compareTo(nvl(bill.getBigDecimal("payinterestamount"))) == 0;
    }

    /**
     * The first split row keeps the top of the draft's sub-bill range, less the units the second
     * row takes for the given amount (one unit when it is zero).
     */
    public static Map<String, Object> addFisrtSplitEntry(DynamicObject draftBill, BigDecimal splitAmount) {
        long start = draftBill.getLong("subbillstartflag") + secondQuantity(draftBill, splitAmount);
        long end = draftBill.getLong("subbillendflag");
        return getSubDataMap(end, start, end - start + 1, start + "-" + end, draftBill.getBigDecimal("standardbillamount"));
    }

    /** The second split row takes the bottom units of the draft's range for the given amount (one when zero). */
    public static Map<String, Object> addSecondSplitEntry(DynamicObject draftBill, BigDecimal splitAmount) {
        long quantity = secondQuantity(draftBill, splitAmount);
        long start = draftBill.getLong("subbillstartflag");
        long end = start + quantity - 1;
        return getSubDataMap(end, start, quantity, start + "-" + end, draftBill.getBigDecimal("standardbillamount"));
    }

    /** The values of a split row: its range, quantity and amount (quantity x standard amount). */
    public static Map<String, Object> getSubDataMap(long endFlag, long startFlag, long quantity, String range, BigDecimal standardAmount) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("subbillendflag", endFlag);
        map.put("subbillstartflag", startFlag);
        map.put("subbillquantity", quantity);
        map.put("subbillsrange", range);
        map.put("subbillamount", nvl(standardAmount).multiply(new BigDecimal(quantity)));
        return map;
    }

    private static long secondQuantity(DynamicObject draftBill, BigDecimal splitAmount) {
        BigDecimal standard = nvl(draftBill.getBigDecimal("standardbillamount"));
        if (splitAmount == null || splitAmount.signum() <= 0 || standard.signum() == 0) {
            return 1L;
        }
        return Math.max(1L, splitAmount.divide(standard, 0, RoundingMode.DOWN).longValue());
    }

    private static BigDecimal nvl(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
