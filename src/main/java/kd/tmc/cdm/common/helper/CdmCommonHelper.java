/* Common helpers of the draft forms: opening bill forms from a plugin. */
package kd.tmc.cdm.common.helper;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CdmCommonHelper {
    /**
     * Opens a new bill: param holds formId, showType and the customParam map handed to it. When a
     * bill of that form not yet audited already holds one of the customParam's sourceIdList (as
     * entryentity.billsourceid), that bill's id is cached as successIds and the user is asked
     * (existChangeBillConfirm) whether to open it instead.
     */
    @SuppressWarnings("unchecked")
    public static void showWebBill(Map<String, Object> param, AbstractFormPlugin plugin) {
        String formId = (String)param.get("formId");
        Map<String, Object> customParam = (Map<String, Object>)param.get("customParam");
        Object sourceIds = customParam == null ? null : customParam.get("sourceIdList");
        if (sourceIds != null) {
            DynamicObject open = QueryServiceHelper.queryOne(formId, "id", new QFilter[]{
                    new QFilter("entryentity.billsourceid", "in", sourceIds), new QFilter("billstatus", "!=", "C")});
            if (open != null) {
                plugin.getPageCache().put("successIds", open.getString("id"));
                plugin.getView().showConfirm(ResManager.loadKDString("所选票据已有未审核的变更单，是否打开该单据？",
                        "CdmCommonHelper_0", "tmc-cdm-common"), MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("existChangeBillConfirm", plugin));
                return;
            }
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType((ShowType)param.get("showType"));
        if (customParam != null) {
            parameter.setCustomParams(customParam);
        }
        plugin.getView().showForm(parameter);
    }

    /** Opens the stored bill pkId of formId in a new tab, in the given status. */
    public static void showFormBill(String formId, Long pkId, OperationStatus status, AbstractFormPlugin plugin) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        plugin.getView().showForm(parameter);
    }
}
