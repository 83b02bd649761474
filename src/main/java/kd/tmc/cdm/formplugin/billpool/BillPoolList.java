/*
 * A list page with two linked lists: a card list of bill pools (cardbilllist) and a detail list
 * (billlistap). Clicking a card, or its hyperlink, narrows the detail list to that pool's id; a
 * name hyperlink also opens the pool in edit mode. After binding, the bound list's own filters are
 * copied into the card list and its first row is selected. Company and bank quick-filter combos
 * are filled only from pools whose company is in the user's authorised bank orgs. The card buttons
 * delete (after a confirm), disable or enable the first selected card row through the operation
 * helper.
 */
package kd.tmc.cdm.formplugin.billpool;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class BillPoolList extends AbstractTmcBillBaseList {
    /**
     * Callback id that links the confirm box raised in afterDoOperation to the handling branch in
     * confirmCallBack.
     */
    public static final String DELETE_CONFIRM_ACTION = "deleteConfirmAction";
    public static final String BILLLISTAP = "billlistap";
    public static final String CARDBILLLIST = "cardbilllist";
    public static final String TMC_CDM_FORMPLUGIN = "tmc-cdm-formplugin";
    private static final Log log = LogFactory.getLog(BillPoolList.class);

    /**
     * Returns the bank org ids the current user may use for cdm_billpool in this view's app, and
     * logs the list as JSON.
     */
    private List<Long> getAuthorizedBankOrgId() {

        Long userId = RequestContext.get().getCurrUserId();
        String appId = getView().getFormShowParameter().getAppId();
        List<Long> authorizedOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, "cdm_billpool", "47150e89000000ac");
        log.info("accountList is:" + SerializationUtils.toJsonString(authorizedOrgIds));
        return authorizedOrgIds;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billListap = this.getControl(BILLLISTAP);
        BillList cardBillList = this.getControl(CARDBILLLIST);
        // Both lists are needed; if either control is missing, no card listeners are attached.
        if (billListap == null) {
            return;
        }
        if (cardBillList == null) {
            return;
        }

        cardBillList.addListRowClickListener(
                new ListRowClickListener() {
                    @Override
                    public void listRowClick(ListRowClickEvent evt) {
                        // A null current row, such as a click that selects nothing, leaves the
                        // detail list as it is. Otherwise the detail list is filtered to id equal
                        // to the card's key, its selection is cleared and it is refreshed.
                        ListSelectedRow selectCar = evt.getCurrentListSelectedRow();
                        if (selectCar != null) {
                            Object primaryKey = selectCar.getPrimaryKeyValue();
                            billListap.setFilter(new QFilter("id", "=", primaryKey));
                            billListap.clearSelection();
                            billListap.refresh();
                        }
                    }
                }
        );

        cardBillList.addHyperClickListener(hyperLinkClickEvent -> {
            String fieldName = hyperLinkClickEvent.getFieldName();
            BaseShowParameter showParameter = new BaseShowParameter();
            // Any hyperlink on a card narrows the detail list to the focused row's key, whatever
            // the field.
            Object selectRowPkValue = ((BillList)hyperLinkClickEvent.getSource()).getFocusRowPkId();
            billListap.setFilter(new QFilter("id", "=", selectRowPkValue));
            billListap.refresh();
            // Only the name field also opens the pool form, in a new main tab, in edit status and
            // keyed by the same id.
            if ("name".equals(fieldName)) {
                showParameter.setFormId("cdm_billpool");
                showParameter.setAppId("cdm");
                showParameter.setPkId(selectRowPkValue);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                this.getView().showForm(showParameter);
            }

        });



    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Filled lazily: the authorised ids are fetched only when the first company. or bank.
        // column is met. If the helper returns an empty list, the fetch is repeated for each later
        // matching column.
        List<Long> authorizedBankOrgId = new ArrayList<>(64);
        List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn)filterColumn;

            String fieldName = commonFilterColumn.getFieldName();
            if (EmptyUtil.isEmpty(authorizedBankOrgId)
                    && (fieldName.startsWith("company.")
                    || fieldName.startsWith("bank."))){
                authorizedBankOrgId = getAuthorizedBankOrgId();
            }
            if (fieldName.startsWith("company.")) {
                QFilter filter = new QFilter("company", "in", authorizedBankOrgId);
                DynamicObjectCollection orgDataSet = QueryServiceHelper.query("cdm_billpool",
                        "company,company.name", filter.toArray());
                if (EmptyUtil.isNoEmpty(orgDataSet)) {
                    List<ComboItem> billPoolItems = new ArrayList<>(10);
                    Set<Long> hasMatchPoolIdSet = new HashSet<>(20);
                    for (DynamicObject billPool : orgDataSet) {
                        long companyId = billPool.getLong("company");
                        // Set.add returns false for a company id already seen. For example, three
                        // pools of company 7 and one of company 9 give two items, 7 and 9.
                        if (hasMatchPoolIdSet.add(companyId)) {
                            String companyName = billPool.getString("company.name");
                            ComboItem item = new ComboItem();
                            item.setCaption(new LocaleString(companyName));
                            // Combo values are the id as a string, which is what the filter column
                            // compares against.
                            item.setValue(String.valueOf(companyId));
                            billPoolItems.add(item);
                        }
                    }
                    commonFilterColumn.setComboItems(billPoolItems);
                }
            }
            if (fieldName.startsWith("bank.")) {
                QFilter filter = new QFilter("company", "in", authorizedBankOrgId);
                DynamicObjectCollection bankDataSet = QueryServiceHelper.query("cdm_billpool",
                        "bank,bank.name", filter.toArray());
                if (EmptyUtil.isNoEmpty(bankDataSet)) {
                    List<ComboItem> billPoolItems = new ArrayList<>(10);
                    Set<Long> hasMatchPoolIdSet = new HashSet<>(20);
                    for (DynamicObject billPool : bankDataSet) {
                        long bankId = billPool.getLong("bank");
                        if (hasMatchPoolIdSet.add(bankId)) {
                            String bankName = billPool.getString("bank.name");
                            ComboItem item = new ComboItem();
                            item.setCaption(new LocaleString(bankName));
                            item.setValue(String.valueOf(bankId));
                            billPoolItems.add(item);
                        }
                    }
                    commonFilterColumn.setComboItems(billPoolItems);
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BillList billListap = this.getControl(BILLLISTAP);
        BillList cardBillList = this.getControl(CARDBILLLIST);
        if (billListap == null) {
            return;
        }
        if (cardBillList == null) {
            return;
        }

        // A filter on id marks a list already narrowed to a single pool, such as the one the card
        // click and hyperlink set; the card list is then left alone.
        List<String> propertyList = getFilterProperties(e);
        log.info("propertyList is:" + SerializationUtils.toJsonString(propertyList));
        if (propertyList.contains("id")) {
            return;
        }
        // Card syncing runs only when the event source is a BillList whose model is a ListModel,
        // because the cast below needs that type.
        if (e.getSource() instanceof BillList) {
            IListModel listModel = ((BillList)e.getSource()).getListModel();
            FilterParameter filterParameter
                    = ((ListModel)listModel).getFilterParameter();
            if (filterParameter != null) {
                List<QFilter> qFilters = filterParameter.getQFilters();
                if (EmptyUtil.isNoEmpty(qFilters)) {
                    QFilter combinedFilter = null;
                    // Each filter is copied before it is chained, so the and() calls build on
                    // combinedFilter and not on the list's own filter objects. For example,
                    // filters A and B become copy(A).and(copy(B)).
                    for (QFilter qf : qFilters) {
                        if (combinedFilter == null) {
                            combinedFilter = qf.copy();
                        } else {
                            combinedFilter.and(qf.copy());
                        }
                    }
                    cardBillList.setFilter(combinedFilter);
                } else {
                    // With no filters on the bound list, the card list's filter is removed so all
                    // cards show.
                    cardBillList.setFilter((FilterCondition)null);
                }
            // The refresh and the first-row selection run only when a filter parameter exists.
            cardBillList.refresh();
            cardBillList.selectRows(0);
            }
        }


    }

    private List<String> getFilterProperties(EventObject e) {
        List<String> propertyList = new ArrayList<>();
        // Returns the property names of the bound list's filters. The list is empty when the
        // source is not a BillList or there is no filter parameter.
        if (e.getSource() instanceof BillList) {
            IListModel listModel = ((BillList)e.getSource()).getListModel();
            FilterParameter filterParameter
                    = ((ListModel)listModel).getFilterParameter();
            if (filterParameter != null) {
                List<QFilter> qFilters = filterParameter.getQFilters();
                propertyList = qFilters.stream()
                        .map(QFilter::getProperty)
                        .collect(Collectors.toList());

            }
        }

        return propertyList;
    }


    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        log.info("filterContainerSearchClick start:");
        super.filterContainerSearchClick(args);
        BillList cardBillList = this.getControl(CARDBILLLIST);
        if(Objects.nonNull(cardBillList)){
            // After a search the card selection is reset and the first card is selected again, so
            // the card list does not keep a row selected from before the search.
            cardBillList.clearSelection();
            cardBillList.selectRows(0);
        }
        log.info("filterContainerSearchClick end:");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        // A refresh clears the card selection. This also runs when confirmCallBack invokes refresh
        // after a delete.
        if (StringUtils.equals("refresh", formOperate.getOperateKey())) {
            BillList cardBillList = this.getControl(CARDBILLLIST);
            cardBillList.clearSelection();
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        BillList cardBillList = this.getControl(CARDBILLLIST);
        BillList billListap = this.getControl(BILLLISTAP);
        // Card operations act on the card list's selection, and only the first selected row is
        // used below.
        ListSelectedRowCollection selectedRows = cardBillList.getSelectedRows();
        if (Objects.equals(evt.getOperateKey(), "carddelete")) {
            if (!CollectionUtils.isEmpty(selectedRows)) {
                // The delete itself is not run here: the confirm box hands control to
                // confirmCallBack through DELETE_CONFIRM_ACTION.
                this.getView().showConfirm(
                        ResManager.loadKDString("删除当前记录后，将无法恢复，确认要删除当前记录吗？", "BillPoolList_0", TMC_CDM_FORMPLUGIN, new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(DELETE_CONFIRM_ACTION, this));
            }
        } else if (Objects.equals(evt.getOperateKey(), "carddisable")) {
            if (!CollectionUtils.isEmpty(selectedRows)) {
                // Both lists are refreshed and a notice is shown only when the operation succeeds.
                OperationResult disableResult = TmcOperateServiceHelper.execOperate("disable", "cdm_billpool",
                        new Object[]{selectedRows.get(0).getPrimaryKeyValue()}, OperateOption.create());
                if (disableResult.isSuccess()) {
                    billListap.refresh();
                    cardBillList.refresh();
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("禁用成功。", "BillPoolList_1", TMC_CDM_FORMPLUGIN, new Object[0])
                    );
                }
            }
        } else if (Objects.equals(evt.getOperateKey(), "cardenable")) {
            if (!CollectionUtils.isEmpty(selectedRows)) {

                OperationResult enableResult = TmcOperateServiceHelper.execOperate("enable",
                        "cdm_billpool", new Object[]{selectedRows.get(0).getPrimaryKeyValue()}, OperateOption.create());
                if (enableResult.isSuccess()) {
                    billListap.refresh();
                    cardBillList.refresh();
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("启用成功。", "BillPoolList_2", TMC_CDM_FORMPLUGIN, new Object[0]));
                }
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes on the delete confirm proceeds; No or any other callback id does nothing.
        if (StringUtils.equals(callBackId, DELETE_CONFIRM_ACTION) && MessageBoxResult.Yes == result) {
            BillList cardBillList = this.getControl(CARDBILLLIST);
            // Reads the first selected card row again at callback time, so the row deleted is
            // whatever is selected when Yes is pressed.
            Object primaryKeyValue = cardBillList.getSelectedRows().get(0).getPrimaryKeyValue();
            OperationResult operationResult = TmcOperateServiceHelper.execOperate("delete",
                    "cdm_billpool", new Object[]{primaryKeyValue}, OperateOption.create());
            if (operationResult.isSuccess()) {
                // The refresh operation clears the card selection through beforeDoOperation. The
                // card list is then reloaded and its first row selected, so a card is still
                // focused after the deleted one is gone.
                this.getView().invokeOperation("refresh");
                cardBillList.refresh();
                cardBillList.selectRows(0);
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("删除成功。", "BillPoolList_3", TMC_CDM_FORMPLUGIN, new Object[0])
                );
            }
        }

    }


}
