/*
 * The credit limit picked for a bill, returned by the credit limit picker as JSON: the limit,
 * the amount used and that amount in the limit's currency.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;

public class CreditLimitF7ResBean implements Serializable {
    private Long creditLimitId;
    private BigDecimal realBizAmt;
    private Long targetCurrencyId;
    private BigDecimal exchangeAmt;

    public Long getCreditLimitId() {
        return creditLimitId;
    }

    public void setCreditLimitId(Long creditLimitId) {
        this.creditLimitId = creditLimitId;
    }

    public BigDecimal getRealBizAmt() {
        return realBizAmt;
    }

    public void setRealBizAmt(BigDecimal realBizAmt) {
        this.realBizAmt = realBizAmt;
    }

    public Long getTargetCurrencyId() {
        return targetCurrencyId;
    }

    public void setTargetCurrencyId(Long targetCurrencyId) {
        this.targetCurrencyId = targetCurrencyId;
    }

    public BigDecimal getExchangeAmt() {
        return exchangeAmt;
    }

    public void setExchangeAmt(BigDecimal exchangeAmt) {
        this.exchangeAmt = exchangeAmt;
    }
}
