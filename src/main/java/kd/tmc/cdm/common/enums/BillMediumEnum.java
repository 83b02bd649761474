/*
 * Media of a draft, stored in the draft type's billmedium: "2" is an electronic draft.
 */
package kd.tmc.cdm.common.enums;

public enum BillMediumEnum {
    ELECTRIC("2");  // 电子票据

    private final String value;

    BillMediumEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
