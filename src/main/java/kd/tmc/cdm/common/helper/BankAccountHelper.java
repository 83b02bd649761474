/* Bank accounts of the companies (bd_accountbanks). */
package kd.tmc.cdm.common.helper;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;

public class BankAccountHelper {

    /** Accounts in normal status. */
    public static QFilter getNormalBankStatusFilter() {
        return new QFilter("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
    }
}
