/*
 * Statuses the bank returns for an electronic-draft operation (ebstatus, afterebstatus), coded
 * by their names like the other bank statuses of the electronic-bill interface.
 */
package kd.tmc.cdm.common.enums;

public enum BankReturnStatusEnum {
    BANK_SUCCESS("BANK_SUCCESS");  // 银行处理成功

    private final String value;

    BankReturnStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
