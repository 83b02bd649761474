/*
 * Settlement types of a draft type (settlementtype).
 */
package kd.tmc.cdm.common.enums;

public enum SettleMentTypeEnum {
    BANK("bank"),  // 银行承兑汇票
    BUSINESS("business"),  // 商业承兑汇票
    CHECK("check"),  // 支票
    PROMISSORY("promissory");  // 本票

    private final String value;

    SettleMentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
