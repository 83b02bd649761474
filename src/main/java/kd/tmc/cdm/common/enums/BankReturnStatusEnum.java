/*
 * Statuses the bank returns for an electronic-draft operation (ebstatus, afterebstatus), in the
 * same codes as the bank interface status of a bill.
 */
package kd.tmc.cdm.common.enums;

public enum BankReturnStatusEnum {
    BANK_SUCCESS("bank_success");  // 银行处理成功

    private final String value;

    BankReturnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
