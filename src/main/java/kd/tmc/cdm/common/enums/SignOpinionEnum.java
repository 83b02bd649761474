/*
 * Opinions given when signing an electronic draft (signopinion).
 */
package kd.tmc.cdm.common.enums;

public enum SignOpinionEnum {
    REJECT("reject");  // 拒绝签收

    private final String value;

    SignOpinionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
