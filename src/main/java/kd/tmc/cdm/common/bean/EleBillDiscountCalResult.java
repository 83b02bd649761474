/*
 * Result of a discount trial calculation: whether it succeeded, the interest of each bill, or
 * the message telling why it failed.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;
import java.util.List;

public class EleBillDiscountCalResult implements Serializable {
    private boolean successFlg;
    private List<EleBillDiscountCalDetail> details;
    private String responseMsg;

    public boolean isSuccessFlg() {
        return successFlg;
    }

    public void setSuccessFlg(boolean successFlg) {
        this.successFlg = successFlg;
    }

    public List<EleBillDiscountCalDetail> getDetails() {
        return details;
    }

    public void setDetails(List<EleBillDiscountCalDetail> details) {
        this.details = details;
    }

    public String getResponseMsg() {
        return responseMsg;
    }

    public void setResponseMsg(String responseMsg) {
        this.responseMsg = responseMsg;
    }
}
