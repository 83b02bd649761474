/*
 * List plugin for status-change records. Clicking the draftbillno link replaces the default
 * action: it reloads the record and opens its source bill read-only in a new main tab. When the
 * list is opened with a "srcbillcompanyid" parameter, every common filter on a company field
 * defaults to that company.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class EleEbStatusChangeList extends AbstractTmcBillBaseList {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String key = args.getFieldName();
        BillList billList = (BillList) this.getControl("billlistap");
        if (StringUtils.equals(key, "draftbillno")) {
            // The record is reloaded by the selected primary key to read sourceid and sourcetype.
            // sourcetype serves as both the bill type and the form id of the opened bill.
            Object currSelectId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            DynamicObject data = TmcDataServiceHelper.loadSingle(currSelectId, "cdm_ebstatuschange");
            String sourceId = data.getString("sourceid");
            String sourceType = data.getString("sourcetype");
            BillShowParameter sp = new BillShowParameter();
            sp.setBillTypeId(sourceType);
            sp.setFormId(sourceType);
            sp.setPkId(sourceId);
            sp.setStatus(OperationStatus.VIEW);
            sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(sp);
            // Cancelling stops the list's default link handling, so only the source bill opens.
            args.setCancel(true);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
        String srcBillCompanyId = (String) listShowParameter.getCustomParam("srcbillcompanyid");
        if (EmptyUtil.isNoEmpty(srcBillCompanyId)) {
            final List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for (FilterColumn filterColumn : commonFilterColumns) {
                String fieldName = filterColumn.getFieldName();
                CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
                // Each common filter whose field path starts with "company." gets the default. The
                // cast assumes every common column is a CommonFilterColumn.
                if (fieldName.startsWith("company.")) {
                    commonFilter.setDefaultValue(srcBillCompanyId);
                }
            }
        }
    }
}
