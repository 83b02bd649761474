/* Opens the electronic contract of an electronic draft deal bill, in a dialog given the bill's id. */
package kd.tmc.cdm.business.service;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class ViewElectContractService {
    public void openEleContractById(IFormView view, Object billPk) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cdm_electcontract");
        parameter.setCustomParam("billId", billPk);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(parameter);
    }
}
