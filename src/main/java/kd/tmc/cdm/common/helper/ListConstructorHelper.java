/* Pickers of a counterparty's bank accounts, opened as modal lists. */
package kd.tmc.cdm.common.helper;

import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ListConstructorHelper {

    /** The bank rows (entry_bank) of a supplier. */
    public static ListShowParameter getSupplierBankInfoShowParameter(Object supplierId) {
        return getShowParameter("bd_supplier", new QFilter("id", "=", supplierId));
    }

    /** The bank rows (entry_bank) of a customer. */
    public static ListShowParameter getCustomerBankInfoShowParameter(Object customerId) {
        return getShowParameter("bd_customer", new QFilter("id", "=", customerId));
    }

    /** The bank accounts the filter selects. */
    public static ListShowParameter getAccountbanksInfoShowParameter(QFilter filter) {
        return getShowParameter("bd_accountbanks", filter);
    }

    /** The payee accounts of a user. */
    public static ListShowParameter getErPayeerAcctShowParameter(Object userId) {
        return getShowParameter("er_payeer", new QFilter("payer.id", "=", userId).and(PayerHelper.getEnablePayerFilter()));
    }

    private static ListShowParameter getShowParameter(String entity, QFilter filter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entity);
        parameter.getListFilterParameter().setFilter(filter);
        parameter.setMultiSelect(false);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
