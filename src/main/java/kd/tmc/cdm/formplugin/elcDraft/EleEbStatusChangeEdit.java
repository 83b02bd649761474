/*
 * Edit form for changing the operation status of electronic bills. When opened with source bill
 * ids and a source type, it loads those bills, sets the header company from the first one, and
 * creates one entry row per bill with its current statuses. Otherwise it only restores per-row
 * editability. Whether bizfinishdate is editable depends on each row's afterebstatus. Values
 * entered in the first row for the "after" fields, bizfinishdate or reason are copied into rows
 * where that field is still empty. A risk warning is produced only while the bill is saved or
 * submitted.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.cdm.common.enums.BankReturnStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.common.disclaimer.AbstractLoadDisclaimerEdit;

public class EleEbStatusChangeEdit extends AbstractLoadDisclaimerEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Rows are generated only when the caller passed a non-empty "sourceIdList" and a
        // "sourcetype". A form opened without them, such as an existing record, takes the else
        // branch.
        List<Object> idList = (List<Object>) customParams.get("sourceIdList");
        Object sourceType = customParams.get("sourcetype");
        if (EmptyUtil.isNoEmpty(idList) && null != sourceType) {
            this.fillBillData(idList, sourceType);
        } else {
            // Rows already exist here, so only the per-row enable state of bizfinishdate is
            // recomputed from each row's afterebstatus.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            for (int i = 0; i < entryEntity.size(); i++) {
                this.changeBizFinishDate(i);
            }
        }

    }

    protected String getWarnTips() {
        String billStatus = (String) this.getModel().getValue("billstatus");
        String tipMsg = "";
        // Any other bill status returns the empty string. The three messages are joined with "\r".
        if (BillStatusEnum.SAVE.getValue().equals(billStatus) || BillStatusEnum.SUBMIT.getValue().equals(billStatus)) {
            tipMsg = ResManager.loadKDString("风险提示：", "EleEbStatusChangeEdit_0", "tmc-cdm-formplugin", new Object[0]) + "\r"
                    + ResManager.loadKDString("操作状态变更前，务必与银行确认票据最终的状态。", "EleEbStatusChangeEdit_1", "tmc-cdm-formplugin", new Object[0]) + "\r"
                    + ResManager.loadKDString("电票操作状态只能修改一次，修改成功后不能撤销，请慎重。", "EleEbStatusChangeEdit_2", "tmc-cdm-formplugin", new Object[0]);
        }
        return tipMsg;
    }

    protected String getShortTips() {
        return "";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read, so the row index and new value come from it alone.
        int currentRowIndex = changeSet[0].getRowIndex();
        Object newValue = changeSet[0].getNewValue();
        switch (key) {
            case "afterebstatus":
                // afterebstatus also toggles bizfinishdate on its own row before the value is
                // copied down.
                this.changeBizFinishDate(currentRowIndex);
                this.firstRowChangeToOtherRow(key, currentRowIndex, newValue);
                // Rows the value was copied to toggle their bizfinishdate as well.
                if (currentRowIndex == 0) {
                    for (int i = 1; i < this.getModel().getEntryEntity("entryentity").size(); i++) {
                        this.changeBizFinishDate(i);
                    }
                }
                break;
            case "afterticketstatus":
            case "afternotestatus":
            case "aftercirstatus":
            case "bizfinishdate":
            case "reason":
                this.firstRowChangeToOtherRow(key, currentRowIndex, newValue);
                break;
        }
    }


    /**
     * Only an edit on row 0 propagates. Each row whose field is empty gets newValue, and rows that
     * already have a value keep it. Example: row 0 sets reason to "X", row 1 is empty and row 2
     * holds "Y", so row 1 becomes "X" and row 2 stays "Y". Values are written to the entity
     * objects rather than through the model, so the grid is refreshed explicitly.
     */
    private void firstRowChangeToOtherRow(String key, int currentRowIndex, Object newValue) {
        if (currentRowIndex == 0) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entries) {
                if (EmptyUtil.isEmpty(entry.get(key)))
                    entry.set(key, newValue);
            }
            this.getView().updateView("entryentity");
        }
    }

    private void changeBizFinishDate(int currentRowIndex) {
        String afterebStatus = (String) this.getModel().getValue("afterebstatus", currentRowIndex);
        // A null or any status other than bank success disables the field.
        if (StringUtils.equals(afterebStatus, BankReturnStatusEnum.BANK_SUCCESS.getValue())) {
            this.getView().setEnable(true, currentRowIndex, new String[]{"bizfinishdate"});
        } else {
            this.getView().setEnable(false, currentRowIndex, new String[]{"bizfinishdate"});
        }
    }

    private void fillBillData(List<Object> idList, Object sourceType) {
        // All bills are loaded in one call, with sourceType used as the entity name. The header
        // company is taken from the first loaded bill only.
        DynamicObject[] electBillList = TmcDataServiceHelper.load(idList.toArray(), MetadataServiceHelper.getDataEntityType(sourceType.toString()));
        this.getModel().setValue("sourcetype", sourceType);
        this.getModel().setValue("company", electBillList[0].get("company"));
        Arrays.stream(electBillList).forEach(electBill -> {
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("billsourceid", electBill.getPkValue(), rowIndex);
            this.getModel().setValue("draftno", electBill.getString("billno"), rowIndex);
            String subRange = electBill.getString("subrange");
            // A missing subrange is stored as "0-0".
            this.getModel().setValue("subrange", EmptyUtil.isNotEmpty(subRange) ? subRange : "0-0", rowIndex);
            this.getModel().setValue("rptype", electBill.get("rptype"), rowIndex);
            this.getModel().setValue("bankmsg", electBill.get("bankmsg"), rowIndex);
            this.getModel().setValue("tradetype", electBill.get("tradetype"), rowIndex);
            this.getModel().setValue("ebstatus", electBill.get("ebstatus"), rowIndex);
            this.getModel().setValue("ticketstatus", electBill.get("ticketstatus"), rowIndex);
            this.getModel().setValue("notestatus", electBill.get("notestatus"), rowIndex);
            this.getModel().setValue("cirstatus", electBill.get("cirstatus"), rowIndex);
            // afterebstatus is not filled in this loop, so each new row's bizfinishdate enable
            // state follows whatever value the row starts with.
            this.changeBizFinishDate(rowIndex);
        });
    }
}
