/* Helpers for payable bills. */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;

public class PayableBillHelp {
    /** The org id of the bill's payee when the payee is an org (receivertype bos_org), else null. */
    public static Object getCompanyIdByRec(DynamicObject payableBill) {
        if (!PayeeTypeEnum.BOS_ORG.getValue().equals(payableBill.getString("receivertype")) || payableBill.getLong("receiver") == 0L) {
            return null;
        }
        return payableBill.getLong("receiver");
    }
}
