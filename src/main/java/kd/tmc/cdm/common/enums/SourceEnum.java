/*
 * Sources of a bill (source): where it was created from.
 */
package kd.tmc.cdm.common.enums;

public enum SourceEnum {
    CAS("cas"),  // 出纳
    BEI("bei"),  // 电票签收
    CDM_DRAFT_ALLOCATE("cdm-draftallocate");  // 票据调度

    private final String value;

    SourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
