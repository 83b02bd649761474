/* Replacement for the maker's fee-detail tab plugin base: a bill plugin told which header fields hold the bill's amount and currency. */
package kd.tmc.fbp.formplugin.common.feedetail;

import org.apache.commons.lang3.tuple.Pair;

import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public abstract class AbstractBizBillFeeTabEdit extends AbstractTmcBillEdit {
    /** The header amount field and its caption. */
    public abstract Pair<String, String> getBizBillFeeAmtFieldProp();

    /** The header currency field and its caption. */
    public abstract Pair<String, String> getBizBillCurrencyFieldProp();
}
