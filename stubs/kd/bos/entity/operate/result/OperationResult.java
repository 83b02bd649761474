/*
 * Stand-in for the platform's operation result: success, the rows it succeeded on, the errors its
 * checks found, a message and custom data.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private boolean success = true;
    private boolean showMessage = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final ValidateResultCollection validateResult = new ValidateResultCollection();
    private final Map<String, String> customData = new HashMap<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }

    public Map<String, String> getCustomData() {
        return customData;
    }

    /** Records an error of a row; the operation then fails. */
    public void addError(Object pk, String message) {
        ValidateResult error = new ValidateResult();
        error.getAllErrorInfo().add(new OperateErrorInfo(pk, message));
        validateResult.getValidateErrors().add(error);
        success = false;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> infos = new ArrayList<>();
        validateResult.getValidateErrors().forEach(error -> infos.addAll(error.getAllErrorInfo()));
        return infos;
    }
}
