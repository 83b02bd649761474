/*
 * Drives the edit form of a draft trade bill, deciding for each toolbar item or control click
 * whether to let it run, block it with a tip, or stop it behind a confirm box. Checks read the
 * bill's status, trade type, transaction status and flags from the model. A blocked action is
 * cancelled in the before-event, and confirmCallBack later re-invokes the real operation by its
 * callback id when the answer is Yes, usually with the option from consumePendingOption.
 * Confirm-complete for endorsements passes through checkBeiSourceDraftBills and then
 * fillBizFinishDate, which either saves at once or opens a modal date form.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit extends AbstractTmcBillEdit {

    /**
     * One logger shared by every instance; it records the voucher flag and the errors from the
     * discount-failure save.
     */
    private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);
    /**
     * Option waiting for the next confirmed re-invocation; consumePendingOption reads it once and
     * resets it to null, so no later confirmation reuses it.
     */
    private OperateOption pendingOption;
    /**
     * Picks the registration caption from the trade type and rptype: payoff and redeem always get
     * the issue caption, refund gets it only when rptype is paybill, bill split and pay-interest
     * follow rptype, and all other types get the receipt caption. rpType is captured before
     * fillRpType runs, but the refund branch reads the field again afterwards. Example: billsplit
     * with rptype blank writes receivebill into rptype and returns the receipt caption.
     */
    private String getCaption(String tradeType) {
        DynamicObject draftTradeBill = this.getModel().getDataEntity(true);
        String rpType = draftTradeBill.getString("rptype");
        this.fillRpType();
        if (!DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType) && !DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
            if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType) && "paybill".equals(draftTradeBill.getString("rptype"))) {
                return ResManager.loadKDString("开票登记", "TradeBillTplEdit_4", "tmc-cdm-formplugin");
            } else if (!DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType) && !DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
                return ResManager.loadKDString("收票登记", "TradeBillTplEdit_5", "tmc-cdm-formplugin");
            } else if ("paybill".equals(rpType)) {
                return ResManager.loadKDString("开票登记", "TradeBillTplEdit_4", "tmc-cdm-formplugin");
            } else {
                getModel().setValue("rptype", "receivebill");
                return ResManager.loadKDString("收票登记", "TradeBillTplEdit_5", "tmc-cdm-formplugin");
            }
        } else {
            return ResManager.loadKDString("开票登记", "TradeBillTplEdit_4", "tmc-cdm-formplugin");
        }
    }

    /**
     * Each bank account control calls showBankInfo with exactly one of its three flags true:
     * bankacct the first, pledgeeaccount the second, payinterbankaccount the third; other keys do
     * nothing here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "bankacct":
                this.showBankInfo(true, false, false);
                break;
            case "pledgeeaccount":
                this.showBankInfo(false, true, false);
                break;
            case "payinterbankaccount":
                this.showBankInfo(false, false, true);
        }
    }

    /**
     * Trade type, transaction status and bill status are read once, before the switch, and shared
     * by all branches; setting cancel stops the platform's own handling of the item.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        Object value = this.getModel().getValue("tradetype");
        Object draftbilltranstatus = this.getModel().getValue("draftbilltranstatus");
        Object billstatus = this.getModel().getValue("billstatus");
        switch (itemKey) {
            case "bar_unaudit":
                // 已生成凭证时反审核需先确认
                Boolean isVoucherGen = (Boolean) this.getModel().getValue("isvoucher");
                logger.info("isVoucher is:" + isVoucherGen);
                if (isVoucherGen) {
                    String billnoStr = this.getModel().getValue("billno").toString();
                    this.getView().showConfirm(String.format(ResManager.loadKDString("单据“%s”已经生成凭证，是否继续反审核？",
                                    "TradeBillTplEdit_35", "tmc-cdm-formplugin"), billnoStr),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("CONFIRM_UNAUDITBILLTRADE_CALLBACK", this));
                    // The unaudit is cancelled here and runs later from confirmCallBack only after
                    // a Yes.
                    evt.setCancel(true);
                }
                break;
            case "bar_drawbill":
                // Only status C passes, which the tip names audited; an empty status is rejected
                // as well.
                if (EmptyUtil.isEmpty(billstatus)
                        || !"C".equals(billstatus)) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("单据状态只有已审核状态才允许确认完成",
                                    "TradeBillTplEdit_35_1", "tmc-cdm-formplugin")));
                    evt.setCancel(true);
                } else {
                    // Only a transaction status of success blocks completion; empty or any other
                    // status goes on.
                    if (EmptyUtil.isNoEmpty(draftbilltranstatus)
                            && "success".equals(draftbilltranstatus.toString())) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("票据交易状态为空或交易失败才允许确认完成",
                                        "TradeBillDrawBillValidator_0", "tmc-cdm-business")
                        );
                        evt.setCancel(true);
                        return;
                    }

                    // 背书转让确认完成前检查是否含有电票签收票据
                    if (DraftTradeTypeEnum.ENDORSE.getValue().equals(value)) {
                        List<String> beiDraftBillNos = this.checkBeiSourceDraftBills();
                        // Any sign-in bill cancels the item and lists the bill numbers, joined
                        // with the enumeration comma, in a confirm box; confirmCallBack resumes at
                        // fillBizFinishDate for this callback id.
                        if (!beiDraftBillNos.isEmpty()) {
                            String billNos = String.join("、", beiDraftBillNos);
                            this.getView().showConfirm(String.format(
                                    ResManager.loadKDString("已选票据\"%1$s\"为电票签收票据，可通过直连完成背书，请确认是否手动执行确认完成？",
                                            "TradeBillTplEdit_43", "tmc-cdm-formplugin"), billNos, ""),
                                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                    new ConfirmCallBackListener("CONFIRM_DRAWBILL_ELE_SOURCE_CALLBACK", this));
                            evt.setCancel(true);
                            return;
                        }
                        // The item is not cancelled on this path, so the platform's handling
                        // continues after the date step starts.
                        this.fillBizFinishDate();
                    } else {
                        callDraftSave();
                    }
                }
                break;
            case "discountfailback":
                String billStauts = (String) this.getModel().getValue("billstatus");
                // The status check comes before the trade type check, so a non-audited bill always
                // gets this tip first.
                if (!"C".equals(billStauts)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不是已审核的业务处理单不允许进行贴现失败打回。",
                                    "TradeBillDrawBillValidator_6_1", "tmc-cdm-business")
                    );
                    evt.setCancel(true);
                    return;
                }
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(value)) {
                    if (EmptyUtil.isNoEmpty(draftbilltranstatus)
                            && "success".equals(draftbilltranstatus.toString())) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("票据交易状态为交易成功的不允许进行贴现失败打回。",
                                        "TradeBillDrawBillValidator_6_3", "tmc-cdm-business")
                        );
                        evt.setCancel(true);
                        return;
                    }
                    // 点击贴现打回后不允许再点击打回按钮
                    boolean isfailDiscount = (Boolean) this.getModel().getValue("isfaildiscount");
                    if (isfailDiscount) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("已经进行了贴现失败打回，不能重复操作。",
                                        "TradeBillDrawBillValidator_6_4", "tmc-cdm-business")
                        );
                        evt.setCancel(true);
                        return;
                    }
                    // The return is done by running drawbillsave directly on this bill's id with
                    // variable discountfailback set to true, not through the clicked item.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("discountfailback", "true");
                    long draftTradeBillId = this.getModel().getDataEntity(true).getLong("id");
                    OperationResult operationResult = null;
                    try {
                        operationResult = TmcOperateServiceHelper.execOperate("drawbillsave",
                                "cdm_drafttradebill", new Object[]{draftTradeBillId}, option);
                        // Only a successful result shows a message; a failed result that throws
                        // nothing shows none here.
                        if (operationResult.isSuccess()) {
                            this.getView().showSuccessNotification(
                                    ResManager.loadKDString("操作成功", "TradeBillTplEdit_40", "tmc-cdm-formplugin")
                            );
                        }
                    } catch (Exception e) {
                        logger.info("edit operationResult.getMessage:" + e.getMessage());
                        this.getView().showErrorNotification(e.getMessage());
                    } finally {
                        // Refresh runs even after an exception, so the form always shows what was
                        // actually saved.
                        this.getView().invokeOperation("refresh");
                    }
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("非贴现业务处理不允许进行贴现失败打回。",
                                    "TradeBillDrawBillValidator_6_2", "tmc-cdm-business")
                    );
                    evt.setCancel(true);
                    return;
                }
                break;
        }
    }

    /**
     * 查找分录中来源为电票签收的票据
     *
     * @return 来源为电票签收的票据编号列表
     */
    private List<String> checkBeiSourceDraftBills() {
        // Entries are scanned in order and duplicates are kept; entries with no draftbill are
        // skipped, and a missing or empty entrys collection yields an empty list.
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entrys");
        if (entrys == null || entrys.isEmpty()) {
            return Collections.emptyList();
        }
        List<DynamicObject> draftBills = new ArrayList<>(10);
        for (DynamicObject entry : entrys) {
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            if (draftBill != null && SourceEnum.BEI.getValue().equals(draftBill.getString("source"))) {
                draftBills.add(draftBill);
            }
        }
        if (draftBills == null || draftBills.isEmpty()) {
            return Collections.emptyList();
        }
        return draftBills.stream().map(e -> e.getString("draftbillno")).collect(Collectors.toList());
    }

    /**
     * Both app parameters are read for the bill's company, so company, electag and source must be
     * set, because each is dereferenced or unboxed without a null check.
     */
    private void fillBizFinishDate(){
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        boolean isAllowmodifydate = (Boolean) TmcParameterHelper.getAppParameter(appId,
                ((DynamicObject) this.getModel().getValue("company")).getLong("id"), "isallowmodifydate");
        boolean issucwriteback = (Boolean) TmcParameterHelper.getAppParameter(appId,
                ((DynamicObject) this.getModel().getValue("company")).getLong("id"), "issucwriteback");
        DynamicObject draftBillType = (DynamicObject) this.getModel().getValue("drafttype");
        // A bill counts as electronic only when its draft type exists and its billmedium equals
        // the electric enum value.
        boolean isElect = null != draftBillType
                && Objects.equals(draftBillType.get("billmedium"), BillMediumEnum.ELECTRIC.getValue());
        boolean isElectTag = (Boolean) this.getModel().getValue("electag");
        boolean isDraftallocate = "cdm-draftallocate".equalsIgnoreCase(this.getModel().getValue("source").toString());

        // Saves directly when the bill is electronic with electag set, when isallowmodifydate or
        // issucwriteback is off, or when source is cdm-draftallocate in any case. Example: a paper
        // bill with both parameters on and another source opens the date form instead.
        if ((isElect && isElectTag) || !isAllowmodifydate || !issucwriteback || isDraftallocate) {
            logger.info("is elect");
            callDraftSave();
        } else {
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cdm_bizfinishdate");
            // The user's choice comes back through the close callback named
            // cdm_bizfinishdate_back.
            para.setCloseCallBack(new CloseCallBack(this, "cdm_bizfinishdate_back"));
            para.getOpenStyle().setShowType(ShowType.Modal);
            // 传入业务日期
            para.setCustomParam("bizdate", (Date) this.getModel().getValue("bizdate"));
            this.getView().showForm(para);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The key is lowercased, so the case labels below match regardless of the control key's
        // case.
        super.click(evt);
        Control c = (Control) evt.getSource();
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "selectdraft":
                // 票据拆分时更换票据，弹出确认框
                Object tradeType = this.getModel().getValue("tradetype");
                DynamicObjectCollection subEntrys = (DynamicObjectCollection) this.getModel().getValue("subentrys");
                // For bill split only a confirm box is shown and the click is not cancelled; on
                // Yes confirmCallBack invokes selectdraft with the confirmed option.
                if ("billsplit".equals(tradeType)) {
                    this.getView().showConfirm(ResManager.loadKDString("更换选中票据将清空拆分票据列表，是否继续？", "TradeBillTplEdit_32", "tmc-cdm-formplugin"),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("CONFIRM_SELECTDRAFT_CALLBACK", this));
                }
                break;
            case "creditlimited":
                // The two checks run independently, so a bill with no recbody and a zero amount
                // shows both errors; amount must not be null, as it is compared directly.
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject recbody = dataEntity.getDynamicObject("recbody");
                BigDecimal amount = dataEntity.getBigDecimal("amount");
                if (EmptyUtil.isEmpty(recbody)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("授信占用需要使用受理机构的授信额度，请先选择受理机构。",
                            "TradeBillTplEdit_32_1", "tmc-cdm-formplugin"));
                    evt.setCancel(true);
                }
                // An amount of zero or less means no discounted bill is selected yet.
                if (BigDecimal.ZERO.compareTo(amount) >= 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择贴现的票据", "TradeBillTplEdit_32_2", "tmc-cdm-formplugin"));
                    evt.setCancel(true);
                }

                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Each callback id is tested on its own and acts only on Yes; any other answer leaves the
        // cancelled action undone.
        super.confirmCallBack(messageBoxClosedEvent);
        if ("CONFIRM_UNAUDITBILLTRADE_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // 执行反审核操作
            getView().invokeOperation("unaudit");
        }
        if ("CONFIRM_SELECTDRAFT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // Every re-invocation from here on carries the option marked with cdm_op_confirmed.
            getView().invokeOperation("selectdraft", consumePendingOption());
        }
        if ("CONFIRM_SUBMIT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            getView().invokeOperation("submit", consumePendingOption());
        }
        if ("CONFIRM_SUBMIT_DISCOUNT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            getView().invokeOperation("submit", consumePendingOption());
        }
        if ("CONFIRM_SAVE_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            getView().invokeOperation("save", consumePendingOption());
        }

        if ("CONFIRM_DRAWBILL_ELE_SOURCE_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // Resumes the endorsement completion path after the sign-in warning, taking the same
            // direct-save or date-form choice.
            this.fillBizFinishDate();
        }
    }

    /**
     * 取出暂存的操作选项（无暂存时新建），打上确认标记后清空暂存。
     */
    private OperateOption consumePendingOption() {
        OperateOption op = pendingOption == null ? OperateOption.create() : pendingOption;
        op.setVariableValue("cdm_op_confirmed", "true");
        // Clearing the stored option means the next confirmation starts from a fresh option rather
        // than one already marked.
        pendingOption = null;

        return op;
    }


}
