/*
 * Texts of the draft business shown to users, loaded in the user's language.
 */
package kd.tmc.cdm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * Each getter loads one user-facing text through ResManager by its own key under PROJECT, so the
 * Chinese literal and the key travel together; the class has no state besides that constant, so
 * any instance gives the same texts, and new texts need a key not yet used in the CdmBizResource_n
 * series.
 */
public class CdmBizResource {
    /**
     * The resource project every key here is looked up in; changing it moves all seventeen texts
     * to another project at once.
     */
    private static final String PROJECT = "tmc-cdm-common";

    /**
     * The empty argument array means none of these texts has placeholders to fill.
     */
    public String getTipInvalidNorow() {
        return ResManager.loadKDString("请选择一行数据。", "CdmBizResource_0", PROJECT, new Object[0]);
    }

    public String getNotMulitSelected() {
        return ResManager.loadKDString("不支持多选，请只选择一行数据。", "CdmBizResource_1", PROJECT, new Object[0]);
    }

    public String getNoReFund() {
        return ResManager.loadKDString("所选票据不允许退票。", "CdmBizResource_2", PROJECT, new Object[0]);
    }

    /**
     * Unlike the other texts, this one is a yes-or-no question asking whether to void a bill that
     * came from the cashier, so its caller must show it as a confirmation rather than as an error.
     */
    public String getTipInvalidCom() {
        return ResManager.loadKDString("来源于出纳，确定要作废吗？", "CdmBizResource_3", PROJECT, new Object[0]);
    }

    public String getViewSuretyCheck() {
        return ResManager.loadKDString("查看保证金只能勾选一张单据。", "CdmBizResource_4", PROJECT, new Object[0]);
    }

    /**
     * Refuses a trade date later than the draft's expiry date.
     */
    public String getTipBizdateLgExpiredate() {
        return ResManager.loadKDString("交易日期不能晚于票据到期日。", "CdmBizResource_5", PROJECT, new Object[0]);
    }

    public String getTipSelectDraftBillShort() {
        return ResManager.loadKDString("请先选择票据。", "CdmBizResource_6", PROJECT, new Object[0]);
    }

    /**
     * The getters ending in Short ask the user to fill a field or pick a draft before going on.
     */
    public String getTipCompanyShort() {
        return ResManager.loadKDString("请先填写资金组织。", "CdmBizResource_7", PROJECT, new Object[0]);
    }

    public String getTipDrafttypeShort() {
        return ResManager.loadKDString("请先填写票据类型。", "CdmBizResource_8", PROJECT, new Object[0]);
    }

    public String getTipBiztypeShort() {
        return ResManager.loadKDString("请先填写交易类型。", "CdmBizResource_9", PROJECT, new Object[0]);
    }

    public String getTipPayerShort() {
        return ResManager.loadKDString("请先选择被背书人。", "CdmBizResource_10", PROJECT, new Object[0]);
    }

    public String getTipPledgeShort() {
        return ResManager.loadKDString("请先选择质权人。", "CdmBizResource_11", PROJECT, new Object[0]);
    }

    public String getTipAgreePayShort() {
        return ResManager.loadKDString("请先选择付息方。", "CdmBizResource_12", PROJECT, new Object[0]);
    }

    /**
     * Used when the picked drafts do not all share one currency.
     */
    public String getTipCurrencyDiff() {
        return ResManager.loadKDString("所选票据的币别不一致，请重新选择。", "CdmBizResource_13", PROJECT, new Object[0]);
    }

    public String getTbAmountChecknull() {
        return ResManager.loadKDString("交易金额不能为空。", "CdmBizResource_14", PROJECT, new Object[0]);
    }

    public String getTbRecBodyChecknull() {
        return ResManager.loadKDString("收款主体不能为空。", "CdmBizResource_15", PROJECT, new Object[0]);
    }

    public String getPbCurrencyChecknull() {
        return ResManager.loadKDString("币别不能为空。", "CdmBizResource_16", PROJECT, new Object[0]);
    }
}
