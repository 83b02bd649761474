/* Replacement for the maker's bill status codes used with bank commits (the billstatus combo values). */
package kd.bos.ext.tmc.utils.commitToBe.enums;

public enum BillStatusEnum {
    SAVE("A");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
