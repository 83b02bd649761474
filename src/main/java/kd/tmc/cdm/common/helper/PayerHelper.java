/* Payee accounts of the users (er_payeer). */
package kd.tmc.cdm.common.helper;

import kd.bos.orm.query.QFilter;

public class PayerHelper {

    /** Enabled payee accounts. */
    public static QFilter getEnablePayerFilter() {
        return new QFilter("enable", "=", "1");
    }
}
