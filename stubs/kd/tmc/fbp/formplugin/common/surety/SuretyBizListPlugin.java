/*
 * Replacement for the maker's surety list plugin base: after the viewsurety operation it lists the
 * surety deposits (fbd_suretybill) that secure the debit bills getDebitIds gives (entry
 * entry_debit, field debitid).
 */
package kd.tmc.fbp.formplugin.common.surety;

import java.util.List;

import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class SuretyBizListPlugin extends AbstractTmcBillBaseList {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("viewsurety".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setFormId("bos_list");
            parameter.setBillFormId("fbd_suretybill");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.getListFilterParameter().setFilter(new QFilter("entry_debit.debitid", "in", getDebitIds()));
            getView().showForm(parameter);
        }
    }

    /** The bills whose deposits are shown: the selected ones. */
    protected List<Long> getDebitIds() {
        return getSelectedIdList();
    }
}
