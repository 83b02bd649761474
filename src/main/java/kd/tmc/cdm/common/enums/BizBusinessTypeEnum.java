/*
 * Business types of a bill-pool register (businesstype): putting drafts into the pool or taking
 * them out. The name is the caption of the register's tab.
 */
package kd.tmc.cdm.common.enums;

public enum BizBusinessTypeEnum {
    JOIN("join", "入池"),
    OUT("out", "出池");

    private final String value;
    private final String name;

    BizBusinessTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
