/*
 * Statuses of an electronic draft (ticketstatus), with the caption shown for each.
 */
package kd.tmc.cdm.common.enums;

/**
 * The lowercase codes in the first argument must stay distinct, because getByValue returns the
 * first constant in declaration order whose code matches.
 */
public enum EleDraftBillStatusEnum {
    INIT("init", "初始"),
    INVOICE("invoice", "已开票"),
    INVOICESIGNED("invoicesigned", "开票已签收"),
    RECITE("recite", "已背书"),
    RECITESIGNED("recitesigned", "背书已签收"),
    NOTEDISCOUNT("notediscount", "已贴现"),
    NOTEDISCOUNTSIGNED("notediscountsigned", "贴现已签收"),
    PLEDGE("pledge", "已质押"),
    PLEDGESIGNED("pledgesigned", "质押已签收"),
    RELEASEPLEDGE("releasepledge", "已解押"),
    RELEASEOFPLEDGESIGNED("releaseofpledgesigned", "解押已签收"),
    ACCEPTANCE("acceptance", "已提示承兑"),
    ACCEPTANCESIGNED("acceptancesigned", "承兑已签收"),
    PAYMENT("payment", "已提示付款"),
    PAYMENTSIGNED("paymentsigned", "提示付款已签收"),
    ENSURE("ensure", "已保证"),
    PAYMENTREFUSED("paymentrefused", "提示付款已拒付"),
    SEARCHFOR("searchfor", "已追索"),
    PROMISESEARCHFOR("promisesearchfor", "已同意清偿"),
    PROMISESEARCHFORSIGNED("promisesearchforsigned", "同意清偿已签收"),
    CLOSEDACCOUNT("closedaccount", "已结清");

    private final String value;
    private final String name;

    EleDraftBillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /** The status of a value, or null when none has it. */
    public static EleDraftBillStatusEnum getByValue(String value) {
        // Linear scan over the 21 constants; the match is exact and case-sensitive, so "INIT" or "
        // init" finds nothing.
        for (EleDraftBillStatusEnum status : values()) {
            // equals is called on the constant's code, so a null argument matches no constant and
            // the method returns null instead of throwing.
            if (status.value.equals(value)) {
                return status;
            }
        }
        // Callers get null for an unknown or null code and must check for it before calling
        // getName or getValue on the result.
        return null;
    }
}
