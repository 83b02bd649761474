/* Blank-cheque helpers: the batch number that ties the purchase records of one application together. */
package kd.tmc.cdm.common.helper;

import kd.bos.db.DB;

public class ChequeHelper {
    /** A new batch number, unique like a record id. */
    public static String createBatchNo() {
        return String.valueOf(DB.genLongId("t_cdm_cheque_purch"));
    }
}
