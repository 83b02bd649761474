/*
 * Edit-form logic for a bill pool record, which has a header company and bank plus an entry grid
 * of further companies. The header company picker lists only orgs the current user is authorised
 * for. Each entry company picker hides the header company and the companies already in the grid.
 * The bank field is made mandatory whenever type equals the bank pool type; this is checked at
 * listener registration, after binding and on a type change, which also makes it optional again. Choosing a header company deletes
 * grid rows that hold the same company, and a new record starts with one blank row.
 */
package kd.tmc.cdm.formplugin.billpool;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.BillPoolTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class BillPoolEdit extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        setCompanyFilter();
        setEntryEntityCompanyFilter();
        Object type = this.getModel().getValue("type");
        // A null or empty type skips the check, so bank keeps its default input rule.
        if (EmptyUtil.isNoEmpty(type) && Objects.equals(type, BillPoolTypeEnum.BANK.getValue())) {

            FieldEdit fieldEdit = (FieldEdit)this.getControl("bank");
            fieldEdit.setMustInput(true);
        }
    }

    /**
     * The excluded set is built each time the picker opens, so it reflects the grid at that
     * moment. Example: header company 1 and rows holding 2 and 3 give the filter id not in
     * {1,2,3}. Rows with no company are dropped by the nonNull step.
     */
    private void setEntryEntityCompanyFilter() {
        BasedataEdit companyEdit = (BasedataEdit)this.getControl("e_company");
        companyEdit.addBeforeF7SelectListener((evt) -> {
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            DynamicObject company = this.getModel().getDataEntity().getDynamicObject("company");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            Set<Object> entryCompanyIds = entryEntity.stream().map((row) -> {
                return row.getDynamicObject("e_company");
            }).filter(Objects::nonNull).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
            if (company != null) {
                entryCompanyIds.add(company.getPkValue());
            }

            QFilter filter = new QFilter("id", "not in", entryCompanyIds);
            parameter.getListFilterParameter().setFilter(filter);
        });
    }

    private void setCompanyFilter() {
        BasedataEdit company = (BasedataEdit)this.getControl("company");
        company.addBeforeF7SelectListener((evt) -> {
            ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
            // The authorised org ids are fetched on every picker open, using the view's app id and
            // the current user, and the list is limited to ids in that result.
            String appId = this.getView().getFormShowParameter().getAppId();
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, "cdm_billpool", "47150e89000000ac");
            QFilter filter = new QFilter("id", "in", authOrgIds);
            parameter.getListFilterParameter().setFilter(filter);
        });
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object type = this.getModel().getValue("type");
        // type is read from the model rather than the change set, so it already holds the new
        // value when this branch runs.
        if (Objects.equals(name, "type")) {
            FieldEdit fieldEdit = (FieldEdit)this.getControl("bank");
            fieldEdit.setMustInput(Objects.equals(type, BillPoolTypeEnum.BANK.getValue()));
        } else if (Objects.equals(name, "company")) {
            // Only the first change set entry is read. Clearing the company gives null and leaves
            // the grid as it is.
            DynamicObject newCompany = (DynamicObject)e.getChangeSet()[0].getNewValue();
            if (newCompany != null) {
                this.clearEntity(newCompany.getPkValue());
            }
        }

    }

    /**
     * Deletes grid rows whose e_company primary key equals the new header company. This keeps the
     * grid in line with the picker rule that entry companies must differ from the header company.
     */
    private void clearEntity(Object newCompanyId) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entryCompany = entryEntity.get(i).getDynamicObject("e_company");
            if (entryCompany != null && Objects.equals(entryCompany.getPkValue(), newCompanyId)) {
                this.getModel().deleteEntryRow("entryentity", i);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only for a new record: any default rows are discarded and exactly one empty row is left
        // for input.
        if (OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            entryEntity.clear();
            entryEntity.addNew();
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object type = this.getModel().getValue("type");
        if (EmptyUtil.isNoEmpty(type) && Objects.equals(type, BillPoolTypeEnum.BANK.getValue())) {
            FieldEdit fieldEdit = (FieldEdit)this.getControl("bank");
            fieldEdit.setMustInput(true);
        }

    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if ("entryentity".equals(e.getEntryProp().getName())) {
            // Only the first added row is handled. Its e_company is blanked and that row index is
            // redrawn so the cleared value shows on screen.
            RowDataEntity rowDataEntity = e.getRowDataEntities()[0];
            int index = rowDataEntity.getRowIndex();
            rowDataEntity.getDataEntity().set("e_company", null);
            this.getView().updateView("entryentity", index);
        }

    }
}
