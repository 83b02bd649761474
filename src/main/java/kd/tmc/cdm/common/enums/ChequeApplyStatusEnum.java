/*
 * Business statuses of a cheque purchase application (bizstatus).
 */
package kd.tmc.cdm.common.enums;

public enum ChequeApplyStatusEnum {
    SAVE("save"),  // 暂存
    AUDITING("auditing");  // 审批中

    private final String value;

    ChequeApplyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
