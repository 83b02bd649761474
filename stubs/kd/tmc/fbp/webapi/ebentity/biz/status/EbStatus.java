/* Replacement for the maker's bank interface status of a bill (the ebstatus values). */
package kd.tmc.fbp.webapi.ebentity.biz.status;

public enum EbStatus {
    BANK_FAIL("bank_fail");

    private final String name;

    EbStatus(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
