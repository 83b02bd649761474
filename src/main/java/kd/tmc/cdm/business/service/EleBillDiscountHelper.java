/*
 * Discount trial calculation of a discount trade bill: the interest of each bill on its discount
 * rows, as amount × rate × days ÷ interest-day basis, where days run from the business date to
 * the day before expiry plus the row's extra days. The rate and basis are the row's when the
 * discount rows are editable, else the header's. Split bills carry their sub-bill range.
 */
package kd.tmc.cdm.business.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleBillDiscountCalResult;
import kd.tmc.fbp.common.util.DateUtils;

public class EleBillDiscountHelper {
    private static final BigDecimal PERCENT = new BigDecimal("0.01");

    public static EleBillDiscountCalResult getBillDiscountByTradeBill(DynamicObject tradeBill) {
        EleBillDiscountCalResult result = new EleBillDiscountCalResult();
        DynamicObjectCollection discountEntry = tradeBill.getDynamicObjectCollection("discountentry");
        Date bizDate = tradeBill.getDate("bizdate");
        if (bizDate == null || discountEntry.isEmpty()) {
            result.setResponseMsg(ResManager.loadKDString("贴现试算需要交易日期和贴现利息明细。",
                "EleBillDiscountHelper_0", "tmc-cdm-business", new Object[0]));
            return result;
        }
        bizDate = DateUtils.getDataFormat(bizDate, true);
        boolean editEntry = tradeBill.getBoolean("iseditdiscountentry");
        List<EleBillDiscountCalDetail> details = new ArrayList<>(discountEntry.size());
        for (DynamicObject row : discountEntry) {
            DynamicObject draft = row.getDynamicObject("dis_selectbillid");
            BigDecimal rate = editEntry ? row.getBigDecimal("dis_rate") : tradeBill.getBigDecimal("rate");
            int basis = editEntry ? row.getInt("dis_interestday") : Integer.parseInt(tradeBill.getString("interestday"));
            Date expireDate = DateUtils.getDataFormat(draft.getDate("draftbillexpiredate"), true);
            int days = DateUtils.getDiffDays(bizDate, expireDate) - 1 + row.getInt("dis_days");
            BigDecimal interest = row.getBigDecimal("dis_subamount").multiply(rate).multiply(PERCENT)
                .multiply(new BigDecimal(days)).divide(new BigDecimal(basis), 6, RoundingMode.HALF_UP);
            EleBillDiscountCalDetail detail = new EleBillDiscountCalDetail();
            detail.setNoteNo(draft.getString("draftbillno"));
            boolean split = draft.getBoolean("issplit");
            detail.setStartNo(split ? String.format("%08d", draft.getLong("subbillstartflag")) : "0");
            detail.setEndNo(split ? String.format("%08d", draft.getLong("subbillendflag")) : "0");
            detail.setRecInt(interest.toPlainString());
            details.add(detail);
        }
        result.setDetails(details);
        result.setSuccessFlg(true);
        return result;
    }
}
