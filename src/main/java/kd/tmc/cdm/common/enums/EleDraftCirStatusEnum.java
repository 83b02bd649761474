/*
 * Circulation statuses of a new-generation electronic draft (cirstatus), with the caption shown
 * for each.
 */
package kd.tmc.cdm.common.enums;

public enum EleDraftCirStatusEnum {
    TF0301("TF0301", "可流通"),
    TF0302("TF0302", "已锁定"),
    TF0303("TF0303", "不可转让"),
    TF0304("TF0304", "已质押"),
    TF0305("TF0305", "待赎回");

    private final String value;
    private final String name;

    EleDraftCirStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    /** The caption of a status value, or "" when none has it. */
    public static String getName(String value) {
        for (EleDraftCirStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status.name;
            }
        }
        return "";
    }
}
