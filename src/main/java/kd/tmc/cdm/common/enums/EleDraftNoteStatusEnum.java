/*
 * Note statuses of a new-generation electronic draft (notestatus, eledraftstatusnew), with the
 * caption shown for each.
 */
package kd.tmc.cdm.common.enums;

public enum EleDraftNoteStatusEnum {
    CS01("CS01", "已出票"),
    CS02("CS02", "已承兑"),
    CS03("CS03", "已收票"),
    CS04("CS04", "已到期"),
    CS05("CS05", "已终止"),
    CS06("CS06", "已结清");

    private final String value;
    private final String name;

    EleDraftNoteStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The caption of a status value, or "" when none has it. */
    public static String getName(String value) {
        for (EleDraftNoteStatusEnum status : values()) {
            if (status.value.equals(value)) {
                return status.name;
            }
        }
        return "";
    }
}
