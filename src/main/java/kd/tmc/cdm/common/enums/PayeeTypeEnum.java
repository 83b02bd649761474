/*
 * Types of the other party of a trade (payee, pledgee, interest payer): the entity of that party.
 */
package kd.tmc.cdm.common.enums;

public enum PayeeTypeEnum {
    BOS_ORG("bos_org"),  // 组织
    OTHER("other");  // 其他

    private final String value;

    PayeeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
