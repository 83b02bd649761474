/* Stand-in for the platform's form view: what a plugin asks of the open form. */
package kd.bos.form;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IPageCache getPageCache();

    String getPageId();

    <T> T getService(Class<T> type);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showTipNotification(String message, int millis);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void showForm(FormShowParameter parameter);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    OperationResult invokeOperation(String key);

    OperationResult invokeOperation(String key, OperateOption option);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void previewAttachment(Map<String, Object> fileInfo);

    void download(String url);

    void returnDataToParent(Object data);

    void close();
}
