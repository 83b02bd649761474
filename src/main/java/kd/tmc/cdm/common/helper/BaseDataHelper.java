/*
 * Counterparties and the group's own orgs: a supplier or customer that is a unit of the group
 * names that org in its internal_company field.
 */
package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataHelper {

    /** The group org a supplier or customer stands for, or null for an outside party. */
    public static DynamicObject getInternalOrg(DynamicObject supplierOrCustomer) {
        return supplierOrCustomer == null ? null : supplierOrCustomer.getDynamicObject("internal_company");
    }

    /** Whether a supplier or customer is a unit of the group. */
    public static boolean isExistInternalBusinessUnit(DynamicObject supplierOrCustomer) {
        return getInternalOrg(supplierOrCustomer) != null;
    }

    /** Whether the company is known to the counterparties as a unit of the group. */
    public static boolean isInternalOrg(DynamicObject company) {
        if (company == null) {
            return false;
        }
        QFilter[] filters = {new QFilter("internal_company", "=", company.getPkValue())};
        return !QueryServiceHelper.query("bd_supplier", "id", filters).isEmpty()
                || !QueryServiceHelper.query("bd_customer", "id", filters).isEmpty();
    }
}
