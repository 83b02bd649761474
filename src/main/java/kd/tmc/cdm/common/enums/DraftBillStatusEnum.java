/*
 * Statuses of a draft bill (draftbillstatus).
 */
package kd.tmc.cdm.common.enums;

public enum DraftBillStatusEnum {
    REGISTERED("registered"),  // 已登记
    COLLOCATED("collocated"),  // 已托管
    PLEDGED("pledged"),  // 已质押
    ENDORSED("endorsed");  // 已背书

    private final String value;

    DraftBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
