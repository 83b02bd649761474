/* Replacement for the maker's bank account status codes (acctstatus). */
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
    NORMAL("normal");

    private final String value;

    BankAcctStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
