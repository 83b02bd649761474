/* Replacement for the maker's request to the surety interest service: a deposit, its repaid amount and end date. */
package kd.tmc.fbp.common.model.surety;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class SuretyEntryIntInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private Date endDate;
    private BigDecimal repayAmt;
    private Long suretyBillId;

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public BigDecimal getRepayAmt() {
        return repayAmt;
    }

    public void setRepayAmt(BigDecimal repayAmt) {
        this.repayAmt = repayAmt;
    }

    public Long getSuretyBillId() {
        return suretyBillId;
    }

    public void setSuretyBillId(Long suretyBillId) {
        this.suretyBillId = suretyBillId;
    }
}
