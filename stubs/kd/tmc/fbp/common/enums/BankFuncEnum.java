/* Replacement for the maker's bank interface functions (codes held in a bank's bebankfunc list). */
package kd.tmc.fbp.common.enums;

public enum BankFuncEnum {
    ECD("ecd");

    private final String value;

    BankFuncEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
