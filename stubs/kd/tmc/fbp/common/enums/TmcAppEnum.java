/* Replacement for the maker's list of its applications; the id is the app id app parameters are kept under. */
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {
    CDM("cdm");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
