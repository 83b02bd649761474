/* Stand-in for the platform's form view: what a plugin asks of the open form. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    void showErrorNotification(String message);

    void updateView(String key, int row);

    void returnDataToParent(Object data);

    void close();
}
