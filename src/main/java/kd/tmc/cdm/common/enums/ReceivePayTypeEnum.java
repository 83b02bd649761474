/*
 * Receive or pay side of a draft (rptype).
 */
package kd.tmc.cdm.common.enums;

public enum ReceivePayTypeEnum {
    RECEIVEBILL("receivebill"),  // 应收票据
    PAYBILL("paybill");  // 应付票据

    private final String value;

    ReceivePayTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
