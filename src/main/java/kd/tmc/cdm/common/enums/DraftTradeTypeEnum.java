/*
 * Trade types of a draft trade bill, stored in its tradetype combo. Each trade type has its own
 * bill type (bos_billtype id), so picking one fills the other.
 */
package kd.tmc.cdm.common.enums;

public enum DraftTradeTypeEnum {
    ENDORSE("endorse", "1001"),          // 背书
    DISCOUNT("discount", "1002"),        // 贴现
    PLEDGE("pledge", "1003"),            // 质押
    COLLECT("collect", "1004"),          // 托收
    PAYOFF("payoff", "1005"),            // 兑付
    TRUSTEESHIP("trusteeship", "1006"),  // 托管
    REDEEM("redeem", "1007"),            // 赎回
    RETRIEVE("retrieve", "1008"),        // 领回
    REFUND("refund", "1009"),            // 退票
    BILLSPLIT("billsplit", "1010"),      // 拆票
    PAYINTEREST("payinterest", "1011");  // 追加贴息

    private final String value;
    private final String billTypeId;

    DraftTradeTypeEnum(String value, String billTypeId) {
        this.value = value;
        this.billTypeId = billTypeId;
    }

    public String getValue() {
        return value;
    }

    /** The bill type id of a trade type, or "" when it has none. */
    public static String getType(String tradeType) {
        for (DraftTradeTypeEnum type : values()) {
            if (type.value.equals(tradeType)) {
                return type.billTypeId;
            }
        }
        return "";
    }

    /** The trade type of a bill type id, or "" when none has it. */
    public static String getValue(String billTypeId) {
        for (DraftTradeTypeEnum type : values()) {
            if (type.billTypeId.equals(billTypeId)) {
                return type.value;
            }
        }
        return "";
    }
}
