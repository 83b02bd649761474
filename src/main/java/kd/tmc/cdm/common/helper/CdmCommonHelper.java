/* Common helpers of the draft forms: opening bill forms from a plugin. */
package kd.tmc.cdm.common.helper;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class CdmCommonHelper {
    /** Opens a new bill: param holds formId, showType and the customParam map handed to it. */
    @SuppressWarnings("unchecked")
    public static void showWebBill(Map<String, Object> param, AbstractFormPlugin plugin) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId((String)param.get("formId"));
        parameter.getOpenStyle().setShowType((ShowType)param.get("showType"));
        Map<String, Object> customParam = (Map<String, Object>)param.get("customParam");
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
