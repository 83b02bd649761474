/*
 * Handles the cheque-voiding dialog. On save it loads the purchase record whose id came in the
 * form's "invalidmark" custom parameter, copies the mark and void date entered here, and sets
 * chequestatus "3". It then records the current user as void user and modifier, with the current
 * time, and saves. Both the save and the cancel buttons end by closing the dialog.
 */
package kd.tmc.cdm.formplugin.cheque;

import java.util.Date;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 票据作废插件
 *
 */
public class ChequeInvalidEditPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("cancel", "save");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control btn = (Control) evt.getSource();
        // Read before the button check, but used only in the save branch.
        String mark = this.getModel().getDataEntity().getString("invalidmark");
        Date invalidDate = (Date) this.getModel().getValue("invaliddate");
        if ("save".equals(btn.getKey())) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Object chequeId = fsp.getCustomParam("invalidmark");
            // loadSingle fetches the full record, so the save writes back every other field as
            // loaded, alongside the ones changed below.
            DynamicObject cheque = BusinessDataServiceHelper.loadSingle(chequeId, "cdm_cheque_purch");
            cheque.set("invalidmark", mark);
            cheque.set("chequestatus", "3");
            cheque.set("invaliddate", invalidDate);
            cheque.set("invaliduser", RequestContext.get().getCurrUserId());
            cheque.set("modifier", RequestContext.get().getCurrUserId());
            cheque.set("modifytime", new Date());

            SaveServiceHelper.save(new DynamicObject[]{cheque});
            this.getView().showSuccessNotification(ResManager.loadKDString("作废成功。", "ChequeInvalidEditPlugin_1", "tmc-cdm-formplugin", new Object[0]));
        }
        // Runs for both buttons, so cancel just closes without saving.
        this.getView().close();
    }
}
