/*
 * A bill's request to use a credit limit, handed to the credit limit picker.
 */
package kd.tmc.cdm.common.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Plain serializable holder with no logic: every field starts as null and each setter stores
 * exactly what it is given, so any field the caller never sets reaches the picker as null.
 */
public class CreditLimitUseBean implements Serializable {
    /**
     * The wrapper types Long and BigDecimal let a missing value stay null rather than fall back to
     * 0, so readers must not assume a number is present.
     */
    private Long pkId;
    private String billNo;
    private String entityName;
    private Long orgId;
    private Long finOrgId;
    private Long currencyId;
    private Long creditTypeId;
    private String creditVariety;
    /**
     * bizAmt and maxAmt are independent values; nothing here checks their sign or that one stays
     * within the other, so any such rule is up to whoever fills or reads the bean.
     */
    private BigDecimal bizAmt;
    private BigDecimal maxAmt;
    /**
     * The setters store the given java.util.Date objects and the getters return those same
     * objects, so changing a Date after setStartDate or setEndDate also changes what this bean
     * returns; the order of startDate and endDate is not checked here.
     */
    private Date startDate;
    private Date endDate;

    public Long getPkId() {
        return pkId;
    }

    public void setPkId(Long pkId) {
        this.pkId = pkId;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getFinOrgId() {
        return finOrgId;
    }

    public void setFinOrgId(Long finOrgId) {
        this.finOrgId = finOrgId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getCreditTypeId() {
        return creditTypeId;
    }

    public void setCreditTypeId(Long creditTypeId) {
        this.creditTypeId = creditTypeId;
    }

    public String getCreditVariety() {
        return creditVariety;
    }

    public void setCreditVariety(String creditVariety) {
        this.creditVariety = creditVariety;
    }

    public BigDecimal getBizAmt() {
        return bizAmt;
    }

    public void setBizAmt(BigDecimal bizAmt) {
        this.bizAmt = bizAmt;
    }

    public BigDecimal getMaxAmt() {
        return maxAmt;
    }

    public void setMaxAmt(BigDecimal maxAmt) {
        this.maxAmt = maxAmt;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
