/*
 * Drives the edit form of an electronic draft sign-deal bill. Before data binds, it renders the
 * amount as Chinese uppercase text, spreads its digits over one label per money unit, places the
 * currency symbol and builds a status caption. The entry toolbar sorts endorsement rows through a
 * helper index column. After operations run, it opens follow-up forms (the reject dialog, the
 * status-change page, back information, the modification record) or reloads the form. When the
 * reject dialog closes, the opinion is stored and either receiveop is invoked, or, for offline
 * rejection, the bill is saved as bank-failed and a failing status is written back to the source
 * receivable bill.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.service.ViewElectContractService;
import kd.tmc.cdm.business.writeback.ElcDraftBillWriteBackDraftBill;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftCirStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftNoteStatusEnum;
import kd.tmc.cdm.common.enums.SignOpinionEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.AmountUtil;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.fbp.webapi.ebentity.biz.status.EbStatus;

import org.apache.commons.lang3.StringUtils;

public class EleDraftBillHandleEdit extends AbstractTmcBillEdit {

    /**
     * Entry column that holds each row's seq so the grid can sort on it. It is refilled just
     * before every sort.
     */
    public static final String INDEXNUM = "indexnum";
    /**
     * When one of these operations succeeds, afterDoOperation invokes refresh so that values
     * changed by the operation are reloaded into the form.
     */
    private static final List<String> REFRESH_OP = Arrays.asList("remitaccept", "remitreceive", "ticketguarantee", "elcback", "remitregister", "remitrevocation", "remitcancle",
            "remitconfirm", "querynotepayable", "backinfoseries", "querynotereceivable", "notediscount", "pledgenote", "removepledge", "presentpayment",
            "notecancle", "removepledge", "nonnegotiablecancle", "removepledge", "beforenotesignin", "notesignin", "notesigninwf",
            "offlinesignin", "noticeclaim");


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick never receives the orderdesc and orderasc buttons
        // of the entry toolbar.
        this.addItemClickListeners("entrytoolbarap");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Building here, before binding, means the labels reflect the loaded amount, currency and
        // statuses each time the form opens or reloads.
        this.buildMainInfo();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("orderdesc".equals(itemKey) || "orderasc".equals(itemKey)) {
            // Indexes are rewritten first, so rows added or moved since the last sort are sorted
            // by their current seq.
            fillIndexNumForSort();

            EntryGrid entryGrid = this.getControl("entryentity");
            // setRowSort receives 1 for ascending and 2 for descending.
            int asc = "orderasc".equals(itemKey) ? 1 : 2;
            entryGrid.setRowSort(INDEXNUM,  asc);
        }
    }


    /**
     * 主要信息构造，包括金额大写、货币行各个格子赋值
     */
    private void buildMainInfo(){
        // 金额小写转大写
        BigDecimal amount = (BigDecimal) this.getModel().getValue("amount");
        // The uppercase text is set before the currency check, so it appears even when no currency
        // is chosen.
        String amountCN = AmountUtil.number2CNMontrayUnit(amount);
        Label amountLabel = this.getView().getControl("labelamount");
        amountLabel.setText(amountCN);
        DynamicObject currency = (DynamicObject) getModel().getValue("currency");
        // With no currency, the currency text, digit cells, symbol and status labels are all left
        // untouched.
        if(currency == null){
            return;
        }
        // currencytext is filled from the currency name only while empty. beginInit and endInit
        // wrap the assignment so it is made as initialisation rather than as a user edit.
        if (StringUtils.isEmpty(this.getModel().getValue("currencytext").toString())) {
            this.getModel().beginInit();
            this.getModel().setValue("currencytext", currency.get("name"));
            this.getModel().endInit();
        }
        // Cells are listed from the lowest unit upward, so a list index equals a digit's position
        // counted from the right of the amount.
        List<Label> labelList = new ArrayList<>(12);
        labelList.add(this.getView().getControl("centLabel")); //分
        labelList.add(this.getView().getControl("tenCentLabel")); //角
        labelList.add(this.getView().getControl("unitLabel")); //元
        labelList.add(this.getView().getControl("tenLabel")); //拾
        labelList.add(this.getView().getControl("hundredLabel")); //佰
        labelList.add(this.getView().getControl("thousandLabel")); //仟
        labelList.add(this.getView().getControl("tenThousandLabel")); //万
        labelList.add(this.getView().getControl("hundredThousandLabel")); //拾万
        labelList.add(this.getView().getControl("millionLabel")); //百万
        labelList.add(this.getView().getControl("tenMillionLabel")); //千万
        labelList.add(this.getView().getControl("billionLabel")); //亿
        labelList.add(this.getView().getControl("tenBillionLabel")); //拾亿
        // Rounding to two decimals and dropping the point gives a digit string in fen. For
        // example, 1234.5 becomes 1234.50 and then 123450, which has six digits.
        BigDecimal finalAmount = amount.setScale(2, RoundingMode.HALF_UP);
        String finalAmountStr = finalAmount.toString();
        finalAmountStr = finalAmountStr.replace(".",""); //去掉小数点
        char[] amountArr = finalAmountStr.toCharArray();
        int i = amountArr.length - 1;
        int j = 0;
        // Digits are read from last to first, so the fen digit lands in centLabel. For 123450, the
        // cells from centLabel to thousandLabel get 0, 5, 4, 3, 2, 1, and higher cells keep their
        // current text. Digits above tenBillionLabel have no cell.
        while (i >= 0 && j < labelList.size()){
            Label currLabel = labelList.get(j);
            currLabel.setText(amountArr[i]+""); //逆向赋值（分 角 元 拾 佰...)
            i--; j++;
        }
        //currency
        // When the amount fills every cell, no cell is left for the symbol.
        if (amountArr.length < labelList.size()) {
            Label currLabel = labelList.get(amountArr.length); //币别符号放在金额最高位的下一格
            currLabel.setText(currency.get("sign") == null ? "" : currency.get("sign") + ""); //符号
        }

        //票况信息
        String noteStatus = (String) this.getModel().getValue("notestatus");
        String cirStatus = (String) this.getModel().getValue("cirstatus");
        String noteStatusStr = StringUtils.isEmpty(EleDraftNoteStatusEnum.getName(noteStatus)) ? "" : EleDraftNoteStatusEnum.getName(noteStatus);
        String cirstatusStr = StringUtils.isEmpty(EleDraftCirStatusEnum.getName(cirStatus)) ? "" : EleDraftCirStatusEnum.getName(cirStatus);
        Label noteCirStatusLabel = this.getView().getControl("notecirstatuslabel");
        Label subRangeLabel = this.getView().getControl("subrangelabel");
        // The ticketstatus name is used only when both names are empty. subrangelabel is written
        // only in the other branch.
        if (EmptyUtil.isEmpty(noteStatusStr) && EmptyUtil.isEmpty(cirstatusStr)) {
            //票据状态作为兜底
            Object ticketStatus = this.getModel().getValue("ticketstatus");
            if (EmptyUtil.isEmpty(ticketStatus)) {
                noteCirStatusLabel.setText("");
            } else {
                EleDraftBillStatusEnum ticketStatusEnum = EleDraftBillStatusEnum.getByValue((String) ticketStatus);
                String ticketStatusStr = EmptyUtil.isEmpty(ticketStatusEnum) ? "": ticketStatusEnum.getName();
                noteCirStatusLabel.setText(ticketStatusStr);
            }
        } else {
            // If just one part is empty, the hyphen still appears; for example, a note status name
            // with no circulation name shows as the name followed by "-".
            noteCirStatusLabel.setText(noteStatusStr + "-" + cirstatusStr);
            subRangeLabel.setText((String) this.getModel().getValue("subrange"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // viewcontract is handled before the operation itself runs: the contract belonging to the
        // current bill id is opened.
        if ("viewcontract".equals(operateKey)) {
            Object pkValue = getModel().getValue("id");
            ViewElectContractService viewElectContractService = new ViewElectContractService();
            viewElectContractService.openEleContractById(this.getView(), pkValue);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        FormOperate formOperate = (FormOperate) event.getSource();
        String operateKey = formOperate.getOperateKey();
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ishasright", "true");
        operateOption.setVariableValue("opType", operateKey);
        OperationResult opResult = event.getOperationResult();
        // The application id is resolved once here and used for the company parameter lookup in
        // the reject branch.
        String appId = AppMetadataCache.getAppInfo("cdm").getId();

        // Both reject keys end in this block. A failed operation stops at once, and a successful
        // one either opens the reject dialog or shows an error. No later branch runs for these
        // keys.
        if ("notesigninreject".equals(operateKey) || "offlinereject".equals(operateKey)) {
            if (!opResult.isSuccess()) {
                return;
            }
            // 系统参数控制
            boolean checkSignNotice = (boolean) TmcParameterHelper.getAppParameter(appId, ((DynamicObject) this.getModel().getValue("company")).getLong("id"), "checksignnotice");
            String rejectOpinion = (String) this.getModel().getValue("signopinion");
            if (!checkSignNotice || SignOpinionEnum.REJECT.getValue().equals(rejectOpinion)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setAppId("cdm");
                showParameter.setFormId("cdm_electronic_reject");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The operation key becomes the callback action id, which closedCallBack uses to
                // tell notesigninreject apart from offlinereject.
                showParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
                this.getView().showForm(showParameter);
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("系统参数控制只有在签收通知单据拒收时才能拒收票据。",
                        "EleDraftBillHandleList_8", "tmc-cdm-formplugin", new Object[0]));
            }
            return;
        }
        if ("modifyebstatus".equals(operateKey)) {
            //银企交互状态变更
            String entityId = formOperate.getEntityId();
            // Only successfully processed ids are passed on as sourceIdList, together with the
            // entity id as sourcetype. When nothing succeeded, no status-change page opens.
            List<Object> pkValues = opResult.getSuccessPkIds();
            if (!pkValues.isEmpty()) {
                Map<String, Object> param = new HashMap<>();

                Map<String, Object> customParam = new HashMap<>();
                customParam.put("sourceIdList", pkValues);
                customParam.put("sourcetype", entityId);
                param.put("customParam", customParam);
                param.put("formId", "cdm_ebstatuschange");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param, this);
            }
        }
        if ("viewmodifyrecord".equals(operateKey)) {
            // The record page opens only for a non-empty id.
            Long selectedId = (Long)this.getModel().getValue("id");
            if (EmptyUtil.isNoEmpty(selectedId)){
                DraftHelper.showModifyRecord(this.getView(), selectedId);
            }
        }
        if ("backinfo".equals(operateKey)) {
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId("cdm_electronic_backinfo");
            formParameter.getOpenStyle().setShowType(ShowType.Modal);
            List<Object> pkValues = opResult.getSuccessPkIds();
            // The first successful id becomes eleBillId, which EleDraftBillBackInfoEdit uses to
            // load header and endorsement data. When nothing succeeded, no form opens.
            if (!pkValues.isEmpty()) {
                formParameter.setCustomParam("eleBillId",pkValues.get(0));
                this.getView().showForm(formParameter);
            }
        }
        if("signdealtrackdown".equals(operateKey)){
            DraftHelper.signDealTrackDown(this.getView(), opResult);
        }
        if("recdealtrackdown".equals(operateKey)){
            DraftHelper.recDealTrackDown(this.getView(), opResult);
        }
        // The refresh comes after the specific branches above and only when the operation
        // succeeded.
        if(REFRESH_OP.contains(operateKey) && event.getOperationResult().isSuccess()){
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // The successIds page-cache entry is used as the primary key of the status-change bill. It
        // is removed after the form opens, so a later confirmation reads nothing.
        if ("existChangeBillConfirm".equals(e.getCallBackId())) {
            if (e.getResult() == MessageBoxResult.Yes) {
                String successString = getPageCache().get("successIds");
                BillShowParameter sp = new BillShowParameter();
                sp.setBillTypeId("cdm_ebstatuschange");
                sp.setFormId("cdm_ebstatuschange");
                sp.setPkId(successString);
                sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(sp);
                getPageCache().remove("successIds");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A null map means the dialog returned no data. In that case neither reject branch runs,
        // and only the final view update happens.
        Map<String, Object> popWindowInfo = (Map<String, Object>) closedCallBackEvent.getReturnData();
        if ("notesigninreject".equals(closedCallBackEvent.getActionId()) && popWindowInfo != null) {
            String rejectOpinion = (String) popWindowInfo.get("rejectOpinion");
            // The opinion is placed in remark on the model before receiveop is invoked from this
            // view.
            this.getModel().setValue("remark", rejectOpinion);

            // The ishasright and opType variables travel with this option into receiveop. opType
            // carries the dialog's action id.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", "true");
            operateOption.setVariableValue("opType", closedCallBackEvent.getActionId());
            String appId = AppMetadataCache.getAppInfo("cdm").getId();

            // 系统参数控制
            boolean checkSignNotice = (boolean) TmcParameterHelper.getAppParameter(appId, ((DynamicObject) this.getModel().getValue("company")).getLong("id"), "checksignnotice");
            // The company parameter is checked again after the dialog closes. A null signopinion
            // is treated as an empty string and so does not match REJECT.
            if (checkSignNotice) {
                String signOpinion = this.getModel().getValue("signopinion") == null ? "" : this.getModel().getValue("signopinion").toString();
                if (!SignOpinionEnum.REJECT.getValue().equals(signOpinion)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("系统参数控制只有在签收通知单据拒收时才能拒收票据。",
                            "EleDraftBillHandleList_13", "tmc-cdm-formplugin", new Object[0]));
                } else {
                    // A failed receiveop shows nothing here; only success is announced.
                    OperationResult operationResult = this.getView().invokeOperation("receiveop", operateOption);
                    if (operationResult.isSuccess()) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功",
                                "EleDraftBillHandleList_0", "tmc-cdm-formplugin", new Object[0]));
                    }
                }
            } else {
                OperationResult operationResult = this.getView().invokeOperation("receiveop", operateOption);
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功",
                            "EleDraftBillHandleList_0", "tmc-cdm-formplugin", new Object[0]));
                }
            }
        }

        if ("offlinereject".equals(closedCallBackEvent.getActionId()) && popWindowInfo != null) {
            String rejectOpinion = (String) popWindowInfo.get("rejectOpinion");
            // Offline rejection does not call receiveop. It records the opinion, the trade type,
            // the current time and user, a bank-failure status and a message containing the user
            // name, then saves the bill directly.
            this.getModel().setValue("remark", rejectOpinion);
            this.getModel().setValue("tradetype", "notesigninreject");
            this.getModel().setValue("signalorrefusetime", new Date());
            this.getModel().setValue("signalorrefuseoper", RequestContext.get().getCurrUserId());
            this.getModel().setValue("ebstatus", EbStatus.BANK_FAIL.getName());
            this.getModel().setValue("bankmsg", RequestContext.get().getUserName() + " " + ResManager.loadKDString("离线拒收", "EleDraftBillHandleEdit_2", "tmc-cdm-formplugin", new Object[0]));
            SaveServiceHelper.save(new DynamicObject[] {this.getModel().getDataEntity()});
            // 反写应收票据交易状态
            if (Long.parseLong(this.getModel().getValue("sourceid").toString()) > 0) {
                DynamicObject[] recBills = TmcDataServiceHelper.load(new Object[]{this.getModel().getValue("sourceid")}, EntityMetadataCache.getDataEntityType("cdm_receivablebill"));
                if (recBills != null && recBills.length > 0) {
                    recBills[0].set("draftbilltranstatus", DraftTranStatusEnum.FAILING.getValue());
                    SaveServiceHelper.save(recBills);
                    ElcDraftBillWriteBackDraftBill.validateAndWriteBack(Long.parseLong(this.getModel().getValue("sourceid").toString())); //反写
                }
            }
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                    "EleDraftBillHandleEdit_3", "tmc-cdm-formplugin", new Object[0]));
        }
        // Runs for every closed dialog, so the form is redrawn even when neither action id
        // matched.
        getView().updateView();
    }

    /**
     * 按分录序号填充排序字段
     */
    private void fillIndexNumForSort() {
        IDataModel model = getModel();
        DynamicObjectCollection entryentity = model.getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (EmptyUtil.isNoEmpty(entryentity)) {
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject entry = entryentity.get(i);
                // Each row's seq is copied into indexnum at the same row index through the helper
                // that writes without data-changed handling, so filling the sort key is not
                // processed as a user edit.
                int fSeq = entry.getInt("seq");
                TmcViewInputHelper.setValWithoutDataChanged(model, INDEXNUM, fSeq, i);
            }
        }
    }
}
