/*
 * Types of a bill pool, stored in the pool's type combo. A bank pool is kept at a bank, so its
 * bank must be given.
 */
package kd.tmc.cdm.common.enums;

public enum BillPoolTypeEnum {
    BANK("bank");

    private final String value;

    BillPoolTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
