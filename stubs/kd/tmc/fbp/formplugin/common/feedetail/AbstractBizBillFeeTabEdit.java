/*
 * Replacement for the maker's fee-detail tab plugin base: a bill plugin told which header fields hold
 * the bill's amount and currency. A fee row added to the tab (entry feedetail) asks for those fields
 * first, naming each empty one by its caption.
 */
package kd.tmc.fbp.formplugin.common.feedetail;

import java.math.BigDecimal;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public abstract class AbstractBizBillFeeTabEdit extends AbstractTmcBillEdit {
    /** The header amount field and its caption. */
    public abstract Pair<String, String> getBizBillFeeAmtFieldProp();

    /** The header currency field and its caption. */
    public abstract Pair<String, String> getBizBillCurrencyFieldProp();

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if (!"feedetail".equals(e.getEntryProp().getName())) {
            return;
        }
        for (Pair<String, String> field : new Pair[]{getBizBillFeeAmtFieldProp(), getBizBillCurrencyFieldProp()}) {
            Object value = getModel().getValue(field.getLeft());
            if (EmptyUtil.isEmpty(value) || value instanceof BigDecimal && ((BigDecimal)value).signum() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请先填写%s。", "AbstractBizBillFeeTabEdit_0",
                        "tmc-fbp-formplugin", field.getRight()));
            }
        }
    }
}
