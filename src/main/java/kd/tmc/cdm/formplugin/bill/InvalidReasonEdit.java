/*
 * A dialog that collects a void reason and hands it back to the form that opened it. The OK button
 * is the only click it registers. A blank reason shows an error and leaves the dialog open.
 * Otherwise the reason goes back to the parent under key invalidreason and the dialog closes.
 */
package kd.tmc.cdm.formplugin.bill;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.util.StringUtils;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class InvalidReasonEdit extends AbstractTmcBillEdit {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();

        if ("btnok".equals(key)) {
            IFormView view = this.getView();
            Map<String,String> returnData = new HashMap<>(3);
            String invalidReason = (String)this.getModel().getValue("invalidreason");
            if (StringUtils.isBlank(invalidReason)) {//如果作废原因为空，给出提示
                view.showErrorNotification(ResManager.loadKDString("作废原因不能为空。", "InvalidReasonEdit_0",
                        "tmc-bei-formplugin", new Object[0]));

            } else {
                returnData.put("invalidreason", invalidReason);
                // The data is returned before the view is closed, and the map carries the single
                // invalidreason entry.
                view.returnDataToParent(returnData);
                view.close();
            }

        }
    }
}
