/*
 * Drives the trade bill edit form's electronic-attachment handling. The needelecattachment flag is
 * preset and made editable only when the chosen draft type's billmedium is "2". The flag also
 * decides whether the invoice fields are shown, and unchecking it clears every entry row's
 * attachment data. The uploadattachment operation opens the cdm_attachment modal for the current
 * entrys row. closedCallBack, matched through the same action id, writes the returned file info
 * and attachment ids back into the model. It can also copy them to other rows that have no
 * attachments yet.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * @Description 交易票据单据表单插件：加入需要传电子凭证的功能
 */
public class TradeBillEleAttachmentEdit extends AbstractTmcBillEdit {

    /**
     * The flag is preset only on new bills whose draft type passes isElecAttach; otherwise
     * needelecattachment keeps its default.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        if (isElecAttach()) {
            getModel().setValue("needelecattachment", true);
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        // Editability follows the draft type, while the stored flag value is left as loaded.
        getView().setEnable(this.isElecAttach(), "needelecattachment");
        Boolean needElecAttachment = (Boolean) this.getModel().getValue("needelecattachment");
        Boolean isEditDiscountEntry = (Boolean) this.getModel().getValue("iseditdiscountentry");
        // Invoice fields show only when discount entry editing is on and no electronic attachment
        // is needed; for example, iseditdiscountentry true with needelecattachment false shows
        // them, and true with true hides them.
        this.getView().setVisible(isEditDiscountEntry && !needElecAttachment, "invctype", "invcno", "invccode", "invcchkno", "invcdate", "invcamt");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("drafttype".equals(name)) {

            // A draft type change only re-evaluates editability and does not reset the flag's
            // value.
            this.getView().setEnable(this.isElecAttach(), "needelecattachment");
        } else if ("needelecattachment".equals(name)) {

            Boolean needElecAttachment = (Boolean) this.getModel().getValue("needelecattachment");
            // Unchecking blanks attachment info and attachments on every entry row, so no row
            // keeps files the bill no longer requires.
            if (!needElecAttachment) {

                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entrys");
                if (EmptyUtil.isNoEmpty(entryEntity)) {

                    for (int i = 0; i < entryEntity.size(); i++) {
                        this.getModel().setValue("elecattachmentinfo_tag", null, i);
                        this.getModel().setValue("attachment", null, i);
                    }
                }
            }

            // The afterBindData visibility rule is reapplied so the invoice fields follow the
            // checkbox at once.
            Boolean isEditDiscountEntry = (Boolean) this.getModel().getValue("iseditdiscountentry");
            this.getView().setVisible(isEditDiscountEntry && !needElecAttachment, "invctype", "invcno", "invccode", "invcchkno", "invcdate", "invcamt");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("uploadattachment".equals(operateKey)) {

            // The dialog works on the focused entry row, and that row's existing attachments are
            // passed in so they can be shown.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entrys");
            DynamicObjectCollection attachments = (DynamicObjectCollection) this.getModel().getValue("attachment", rowIndex);
            // Each element of the attachment collection is reduced to the id it references through
            // fbasedataid.id.
            List<Long> dataIds = attachments.stream().map(attachment -> attachment.getLong("fbasedataid.id")).collect(Collectors.toList());
            DynamicObject draftBill = (DynamicObject) this.getModel().getValue("draftbill", rowIndex);
            BigDecimal billamt = (BigDecimal) this.getModel().getValue("billamt");
            String billstatus = (String) this.getModel().getValue("billstatus");
            DynamicObject currency = (DynamicObject) this.getModel().getValue("currency");
            String elecattachmentinfo = (String) this.getModel().getValue("elecattachmentinfo_tag");


            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("cdm_attachment");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.getCustomParams().put("dataIds", dataIds);
            // References are passed as plain long ids, with 0 standing for an empty draft bill or
            // currency.
            parameter.getCustomParams().put("draftbill", EmptyUtil.isNoEmpty(draftBill) ? draftBill.getLong("id") : 0L);
            parameter.getCustomParams().put("billamt", billamt);
            parameter.getCustomParams().put("billstatus", billstatus);
            parameter.getCustomParams().put("currency", EmptyUtil.isNoEmpty(currency) ? currency.getLong("id") : 0L);
            parameter.getCustomParams().put("elecattachmentinfo_tag", elecattachmentinfo);
            // This action id must equal the one tested in closedCallBack, or the dialog result is
            // never handled.
            parameter.setCloseCallBack(new CloseCallBack(this, "uploadattachment"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if ("uploadattachment".equals(actionId)) {

            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // A null or empty result leaves every row unchanged.
            if (EmptyUtil.isNoEmpty(returnData)) {

                // The row index is read again at close time, so the result lands on whichever row
                // is current then.
                int index = this.getModel().getEntryCurrentRowIndex("entrys");
                String fileInfos = (String) returnData.get("fileInfos");
                this.getModel().setValue("elecattachmentinfo_tag", fileInfos, index);
                List<Long> attachIds = (List) returnData.get("attachIds");
                this.getModel().setValue("attachment", attachIds.toArray(), index);

                Boolean needsync = (Boolean) returnData.get("needsync");
                DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");

                // Sync runs only when the dialog asks for it and there are at least two rows. With
                // three rows and current index 1, rows 0 and 2 receive the same files only if
                // their attachment is empty, and filled rows are never overwritten.
                if (needsync && entrys.size() > 1) {

                    for (int i = 0; i < entrys.size(); i++) {

                        DynamicObject row = entrys.get(i);
                        if (i != index && EmptyUtil.isEmpty(row.getDynamicObjectCollection("attachment"))) {
                            this.getModel().setValue("elecattachmentinfo_tag", fileInfos, i);
                            this.getModel().setValue("attachment", attachIds.toArray(), i);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns false when no draft type is set; otherwise it compares the draft type's billmedium
     * with "2".
     */
    private boolean isElecAttach() {

        DynamicObject draftType = (DynamicObject) this.getModel().getValue("drafttype");
        return EmptyUtil.isNoEmpty(draftType) && BillMediumEnum.ELECTRIC.getValue().equals(draftType.getString("billmedium"));
    }
}
