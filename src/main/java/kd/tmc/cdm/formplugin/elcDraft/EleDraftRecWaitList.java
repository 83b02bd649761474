/*
 * Configures the list of received electronic drafts waiting to be signed. Rows are limited to
 * rptype receive-bill and to a ticketstatus set that differs from the other receive list: it adds
 * INVOICE, PLEDGESIGNED, ACCEPTANCE and ACCEPTANCESIGNED and leaves out INIT, ENSURE and the
 * search-for statuses. The filter panel gets a status combo and a default-account combo, built
 * from company ids gathered earlier in the same column loop. Besides opening status-change and
 * record views, it runs a two-step organization change. afterDoOperation caches the changed row
 * ids and opens a modal picker, and closedCallBack later writes the returned company onto those
 * rows and saves them.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.EleDraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fbp.service.ebservice.utils.JsonUtil;

import org.apache.commons.lang3.StringUtils;

public class EleDraftRecWaitList extends AbstractTmcBillBaseList {


    /**
     * Used only as the initial capacity of the company id list; it does not limit how many ids the
     * list can hold.
     */
    public static final int SIZE_DEFAUTLT = 6;
    //组织变更
    private static final String OP_COMPANY_CHANGE = "companychange";

    @Override
    public void setFilter(SetFilterEvent e) {
        // 加过滤条件，属性rptype为收票
        e.getQFilters().add(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
         // Blank and single-space values keep rows with no status visible.
         // buildTicketStatusComboItems lists the same non-blank statuses in the same order, so a
         // user can pick any of them except blank.
         e.getQFilters().add(new QFilter("ticketstatus", "in", Arrays.asList(
                 "",
                 " ",
                 EleDraftBillStatusEnum.INVOICE.getValue(),//已开票
                EleDraftBillStatusEnum.INVOICESIGNED.getValue(),
                EleDraftBillStatusEnum.RECITE.getValue(),//已背书
                EleDraftBillStatusEnum.RECITESIGNED.getValue(),
                EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(),//已解押
               EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue(),
               EleDraftBillStatusEnum.NOTEDISCOUNT.getValue(),//已贴现
               EleDraftBillStatusEnum.NOTEDISCOUNTSIGNED.getValue(),
               EleDraftBillStatusEnum.PLEDGE.getValue(),//已质押
               EleDraftBillStatusEnum.PLEDGESIGNED.getValue(),
               EleDraftBillStatusEnum.ACCEPTANCE.getValue(),
               EleDraftBillStatusEnum.ACCEPTANCESIGNED.getValue(),
               EleDraftBillStatusEnum.PAYMENT.getValue(),
               EleDraftBillStatusEnum.PAYMENTSIGNED.getValue(),
               EleDraftBillStatusEnum.PAYMENTREFUSED.getValue(),
               EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue()
                 )));
    }



    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Iterator<FilterColumn> iterator = args.getFilterContainerInitEvent().getCommonFilterColumns().iterator();
        // Shared across loop iterations. A company column must come before the draft-account
        // column for its ids to reach the account combo; otherwise the combo is built from an
        // empty list.
        List<Object> companyObjectIds = new ArrayList<>(SIZE_DEFAUTLT);
        while (iterator.hasNext()) {
            // The cast assumes every common filter column is a CommonFilterColumn; any other
            // subtype throws ClassCastException.
            CommonFilterColumn commonFilterColumn =  (CommonFilterColumn)iterator.next();
            // 对电子商业汇票状态字段做下拉项控制
            String fieldName = commonFilterColumn.getFieldName();
            if ("ticketstatus".equals(fieldName)) {
                commonFilterColumn.setComboItems(buildTicketStatusComboItems());
            }
            // 获取所属组织的id集合
            if (fieldName.contains("company.")) {
                // Prefers the company.id control filter, which holds the organizations the panel
                // is already limited to. The column's default values are used only when that
                // filter is missing or empty, and if both are empty the earlier list stays.
                ControlFilter controlFilter =
                        commonFilterColumn.getContext().getControlFiltersMap().get(String.join(".", "company", "id"));
                if (
                        controlFilter != null
                                && controlFilter.getValue() != null
                                && controlFilter.getValue().size() > 0
                ) {
                    companyObjectIds = controlFilter.getValue();
                } else {
                    List<Object> defaultValues = commonFilterColumn.getDefaultValues();
                    if (defaultValues.size() > 0) {
                        companyObjectIds = defaultValues;
                    }
                }
            }
            // 根据公司id查默认专户区分，并控制专户带出
            if (fieldName.contains("draftaccount.")) {
                // 默认专户信息：查默认专户分配中默认专户字段非空的所有id集合
                List<Long> companyIds =
                        companyObjectIds.stream()
                                .filter(companyId -> !ObjectUtils.isEmpty(companyId))
                                .map(companyId -> ObjectUtils.isEmpty(companyId) ? null : Long.valueOf(Long.parseLong(companyId.toString())))
                                .collect(Collectors.toList());
                // Empty entries are dropped and each value is parsed from its string form, so
                // ["100", 200L] becomes [100, 200], while a non-numeric value throws
                // NumberFormatException.
                commonFilterColumn.setComboItems(buildDraftAccountComboItems(companyIds));
            }
        }
    }

    /**
     * Each value must resolve through EleDraftBillStatusEnum.getByValue, because its name becomes
     * the caption. The item value is the raw status string, so a picked item matches what
     * setFilter compares.
     */
    private List<ComboItem> buildTicketStatusComboItems() {
        // 电子商业汇票状态下拉项
        List<String> status = Arrays.asList(
                EleDraftBillStatusEnum.INVOICE.getValue(),//已开票
                EleDraftBillStatusEnum.INVOICESIGNED.getValue(),
                EleDraftBillStatusEnum.RECITE.getValue(),//已背书
                EleDraftBillStatusEnum.RECITESIGNED.getValue(),
                EleDraftBillStatusEnum.RELEASEPLEDGE.getValue(),//已解押
                EleDraftBillStatusEnum.RELEASEOFPLEDGESIGNED.getValue(),
                EleDraftBillStatusEnum.NOTEDISCOUNT.getValue(),//已贴现
                EleDraftBillStatusEnum.NOTEDISCOUNTSIGNED.getValue(),
                EleDraftBillStatusEnum.PLEDGE.getValue(),//已质押
                EleDraftBillStatusEnum.PLEDGESIGNED.getValue(),
                EleDraftBillStatusEnum.ACCEPTANCE.getValue(),
                EleDraftBillStatusEnum.ACCEPTANCESIGNED.getValue(),
                EleDraftBillStatusEnum.PAYMENT.getValue(),
                EleDraftBillStatusEnum.PAYMENTSIGNED.getValue(),
                EleDraftBillStatusEnum.PAYMENTREFUSED.getValue(),
                EleDraftBillStatusEnum.CLOSEDACCOUNT.getValue());
        return status.stream().map(statusValue -> {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(EleDraftBillStatusEnum.getByValue(statusValue).getName()));
            item.setValue(statusValue);
            return item;
        }).collect(Collectors.toList());
    }

    /**
     * Turns cdm_electicdirconset rows, restricted to the given companies when any are given, into
     * combo items with the account name as caption and the account id string as value.
     */
    private List<ComboItem> buildDraftAccountComboItems(List<Long> companyIds) {
        QFilter qFilter = null;
        // With an empty company list qFilter stays null, so no company condition is created and
        // the array passed on holds a null element.
        if(companyIds.size() > 0){
            qFilter = new QFilter("company.id", "in", companyIds);
        }
        DynamicObject[] draftAccounts =
                BusinessDataServiceHelper.loadFromCache(
                        "cdm_electicdirconset",
                        "defaultaccount",
                        new QFilter[] {qFilter}
                )
                        .values()
                        .toArray(new DynamicObject[0]);
        // Rows missing the account id or name are skipped so no blank entry appears. distinct()
        // depends on ComboItem equality.
        return Arrays.stream(draftAccounts)
                .filter(draftAccount -> !StringUtils.isEmpty(draftAccount.getString("defaultaccount.id")) && !StringUtils.isEmpty(draftAccount.getString("defaultaccount.name")))
                .map(draftAccount -> {
                    ComboItem item = new ComboItem();
                    item.setCaption(new LocaleString(draftAccount.getString("defaultaccount.name")));
                    item.setValue(draftAccount.getString("defaultaccount.id"));
                    return item;
                })
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * Dispatches on the operation key after the base class has handled the result. The four key
     * checks are independent; only companychange starts a flow that continues in closedCallBack.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        FormOperate formOperate = (FormOperate)event.getSource();
        OperationResult opResult = event.getOperationResult();
        String operateKey = formOperate.getOperateKey();
        if ("modifyebstatus".equals(operateKey)) {
            List<Object> pkValues = event.getOperationResult().getSuccessPkIds();
            if (pkValues.size() > 0) {
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("sourceIdList", pkValues);
                // The sourcetype cdm_electronic_sign_deal tells the cdm_ebstatuschange form that
                // the ids come from this list's records, not from the receive list.
                customParam.put("sourcetype", "cdm_electronic_sign_deal");
                param.put("customParam", customParam);
                param.put("formId", "cdm_ebstatuschange");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param, this);
            }
        }
        if ("viewmodifyrecord".equals(operateKey)) {
            Long selectedId = getSelectedId();
            if(EmptyUtil.isNoEmpty(selectedId)){
                DraftHelper.showModifyRecord(this.getView(), selectedId);
            }
        }
        // 追踪下游单据
        if ("signdealtrackdown".equals(operateKey)) {
            // The whole operation result is handed over so tracking works from the rows the
            // operation processed.
            DraftHelper.signDealTrackDown(this.getView(), opResult);
        }
        // Requires the whole operation to succeed and at least one row to succeed. Only the first
        // successful row is loaded, reading just id, company.id and draftaccount.id, and its
        // company and account seed the picker. The cached list keeps every successful id, so all
        // of those rows later get the same company.
        if (OP_COMPANY_CHANGE.equals(operateKey) && opResult.isSuccess()) {
            if (opResult.getSuccessPkIds().size() > 0) {
                List<Object> successPkIds = event.getOperationResult().getSuccessPkIds();
                Object pkValue = successPkIds.get(0);
                DynamicObject electronicSignDeal = TmcDataServiceHelper.loadSingle(pkValue,
                        "cdm_electronic_sign_deal",
                        "id,company.id,draftaccount.id");
                // If the first row is missing, or either id is empty by EmptyUtil's test, nothing
                // is cached and no picker opens.
                if(EmptyUtil.isNoEmpty(electronicSignDeal)
                        && EmptyUtil.isNoEmpty(Long.valueOf(electronicSignDeal.getLong("company.id")))
                        && EmptyUtil.isNoEmpty(Long.valueOf(electronicSignDeal.getLong("draftaccount.id")))) {
                    // The ids are stored as JSON in the page cache because closedCallBack runs in
                    // a later request and reads them back from there.
                    this.getPageCache().put("companyChangeRowIds", JsonUtil.toJson(successPkIds));
                    showCompanyChangeView(electronicSignDeal.getLong("company.id"),electronicSignDeal.getLong("draftaccount.id"));
                    return;
                }
            }
        }
    }
    @Override
    public  void confirmCallBack(MessageBoxClosedEvent e){
        super.confirmCallBack(e);
        // Acts only when the existChangeBillConfirm box closed with Yes; any other box or answer
        // is left to the base class.
        if("existChangeBillConfirm".equals(e.getCallBackId())
                &&e.getResult()== MessageBoxResult.Yes){
            // The cached successIds string becomes the pk id of the bill to open. It is then
            // removed so a later confirmation cannot reopen it.
            String successString=this.getPageCache().get("successIds");
            BillShowParameter sp = new BillShowParameter();
            sp.setBillTypeId("cdm_ebstatuschange");
            sp.setFormId("cdm_ebstatuschange");
            sp.setPkId(successString);
            sp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(sp);
            this.getPageCache().remove("successIds");
            BillList billList = this.getControl("billlistap");
            billList.clearSelection();
            billList.refresh();
        }
    }

    /**
     * Handles only the close of the picker opened with action id OP_COMPANY_CHANGE that returned
     * data. For example, returning "300" with cached ids [11, 12] loads both
     * cdm_electronic_sign_deal rows, sets company to 300 on each and saves them in one call.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        //处理组织变更表单返回事件
        if (OP_COMPANY_CHANGE.equals(closedCallBackEvent.getActionId()) && closedCallBackEvent.getReturnData() != null) {
            String returnData = (String) closedCallBackEvent.getReturnData();
            // The literal string "null" is treated as no choice, and nothing is done when the page
            // cache holds no ids.
            if(!"null".equals(returnData) && EmptyUtil.isNoEmpty(this.getPageCache().get("companyChangeRowIds"))) {
                // Any other non-numeric string makes Long.parseLong throw NumberFormatException.
                Long companyId = Long.parseLong(returnData);
                List changeRowIds = JsonUtil.fromJson(this.getPageCache().get("companyChangeRowIds"), List.class);
                if(EmptyUtil.isNoEmpty(changeRowIds)) {
                    // The cache key is removed only after rows load and are saved. If no rows
                    // load, the ids stay cached until the next organization change overwrites
                    // them.
                    DynamicObject[] electronicSignDeals = BusinessDataServiceHelper.load(changeRowIds.toArray(), EntityMetadataCache.getDataEntityType("cdm_electronic_sign_deal"));

                    if(electronicSignDeals != null && electronicSignDeals.length > 0) {
                        // Assigns the Long id directly to the company field; no other field is
                        // changed before the save.
                        Arrays.stream(electronicSignDeals).forEach(signDeal -> signDeal.set("company", companyId));
                        SaveServiceHelper.save(electronicSignDeals);
                        this.getPageCache().remove("companyChangeRowIds");
                        // The selection is cleared and the list refreshed so the saved company
                        // shows at once.
                        BillList billList = this.getControl("billlistap");
                        billList.clearSelection();
                        billList.refresh();
                    }
                }
            }

        }
    }

    /**
     * Opens cdm_elecsigndeal_orgchg as a modal dialog, passing the current company and account ids
     * as strings. The CloseCallBack with action id OP_COMPANY_CHANGE routes its close back to
     * closedCallBack on this plugin.
     */
    private void showCompanyChangeView(Long companyId,Long accountId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("cdm_elecsigndeal_orgchg");
        formShowParameter.getCustomParams().put("companyId", String.valueOf(companyId));
        formShowParameter.getCustomParams().put("accountId", String.valueOf(accountId));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, OP_COMPANY_CHANGE));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(formShowParameter);
    }
}
