/*
 * Transaction statuses of a trade bill (draftbilltranstatus) and of its draft rows (entrys.transtatus).
 */
package kd.tmc.cdm.common.enums;

public enum DraftTranStatusEnum {
    SUCCESS("success"),  // 交易成功
    FAILING("failing"),  // 交易失败
    PORSUCCESS("porsuccess");  // 部分成功

    private final String value;

    DraftTranStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
