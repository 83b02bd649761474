/*
 * Constants of the draft business: the bill type (bos_billtype id) of a receivable bill of each
 * settlement type.
 */
package kd.tmc.cdm.common.constant;

public class CdmBizConstant {
    /** 银行承兑汇票 */
    public static final Long RECEIVABLEBILL_BANK = 2001L;
    /** 商业承兑汇票 */
    public static final Long RECEIVABLEBILL_BUSINESS = 2002L;
    /** 支票 */
    public static final Long RECEIVABLEBILL_CHECK = 2003L;
    /** 本票 */
    public static final Long RECEIVABLEBILL_PROMISSORY = 2004L;
}
