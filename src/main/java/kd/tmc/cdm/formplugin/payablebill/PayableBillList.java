/*
 * Drives the payable-bill list page: it limits rows to the payable receive/pay type, remembers the
 * organisation filter, guards toolbar buttons and operations, and opens follow-up forms once
 * operations finish. Org ids picked in the filter panel are stored as a JSON array in the page
 * cache, and beforeDoOperation reads them back through getOrgIds. A button click may be cancelled
 * and replaced by a confirm box, whose callback id is matched in confirmCallBack before the real
 * operation is invoked. After an operation, afterDoOperation either pushes a trade bill through
 * transerOperate or opens a form whose close is handled in closedCallBack. Voiding takes three
 * steps in order: confirminvalid, then the reason form, then invalid with the reason passed as an
 * option.
 */
package kd.tmc.cdm.formplugin.payablebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.GuaranteeHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class PayableBillList extends AbstractTmcBillBaseList {

    private static Log logger = LogFactory.getLog(PayableBillList.class);
    /**
     * Operation keys that GuaranteeHelper checks before they run and that open the guarantee
     * discount page after they run; the afterDoOperation case labels list the same four keys, so
     * both places must change together.
     */
    private static final List<String> guaranteeOpSet =
        Arrays.asList("guarantee", "unguarantee", "accepterguarantee", "unaccepterguarantee");
    /**
     * Set once a search includes an org filter; from then on filterContainerInit stops caching the
     * column's default org values, so the ids the user searched with survive the re-init done
     * after each search; nothing in this class sets it back to false.
     */
    private boolean isSearch = false;
    /**
     * Last init arguments, kept so filterContainerSearchClick can run filterContainerInit again;
     * null until the platform first calls filterContainerInit.
     */
    private FilterContainerInitArgs initArgs;

    /**
     * Page-cache key whose value is a JSON array of org ids, such as "[1001,1002]", written by
     * cacheOrgIds and read by getOrgIds.
     */
    private static final String KEY_FILTERORGS = "__KEY_FILTERORGS_";

    @Override
    public void setFilter(SetFilterEvent e) {
        // Every list query is restricted to payable-type bills, unless the block below replaces
        // the whole filter list.
        e.getQFilters().add(new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue()));
        // 不走默认查询时，改用列表参数中的过滤条件
        if ("no".equals(this.getView().getFormShowParameter().getCustomParam("isquerydefault"))) {
            // The cast assumes the page was opened as a list; any other show parameter type throws
            // ClassCastException here.
            ListShowParameter listFormShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
            List<QFilter> filters = listFormShowParameter.getListFilterParameter().getQFilters();
            // Clearing drops the payable-type condition added above as well, so a caller that
            // opens the list with isquerydefault "no" must put every condition it needs into the
            // list filter parameter.
            e.getQFilters().clear();
            e.getQFilters().addAll(filters);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        this.initArgs = args;
        if (isSearch) {
            return;
        }
        // Only the first common filter column on org.id is used; when there is none, the cached
        // org ids are left as they were.
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn commonFilter = (CommonFilterColumn)filterColumn;
            if (commonFilter.getFieldName().equals("org.id")) {
                // On first load the column's default values seed the cache, so new or copy run
                // before any search already see the default org selection.
                this.cacheOrgIds(commonFilter.getDefaultValues());
                break;
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // Keyed by filter group; each "customfilter" entry is a map whose "FieldName" list holds
        // the field and whose "Value" list holds the chosen values.
        Map<String, List<Map<String, List<Object>>>> filterValues =
                args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customFilterValues = filterValues.get("customfilter");
        if (customFilterValues != null) {
            for (Map<String, List<Object>> map : customFilterValues) {
                // get(0) expects every custom filter entry to carry a non-empty FieldName list; a
                // null Value list is stored as an empty list by cacheOrgIds.
                if (map.get("FieldName").get(0).equals("org.id")) {
                    // Set before the re-init below so that the re-init does not overwrite the
                    // searched org ids with the column defaults.
                    isSearch = true;
                    this.cacheOrgIds(map.get("Value"));
                    break;
                }
            }
        }

        // 搜索后重新初始化过滤容器
        if (filterValues.containsKey("customfilter")) {
            // Runs whenever the customfilter group is present, even without an org entry; if
            // isSearch is still false at that point, the column defaults are cached again.
            this.filterContainerInit(this.initArgs);
        }
    }

    /**
     * Each value goes through toString and then Long.parseLong, so a String "1001" and a Long 1001
     * both become 1001, while a non-numeric value throws NumberFormatException; null input is
     * stored as "[]".
     */
    private void cacheOrgIds(List<Object> orgIds) {
        if (orgIds == null) {
            orgIds = Collections.emptyList();
        }
        List<Long> orgLongIds = orgIds.stream()
                .map(Objects::toString)
                .map(Long::parseLong)
                .collect(Collectors.toList());
        this.getPageCache().put(KEY_FILTERORGS, JSON.toJSONString(orgLongIds));
    }

    /**
     * Returns an empty list both when nothing is cached and when "[]" is cached; callers only look
     * at the list's size.
     */
    private List<Long> getOrgIds() {
        String filterOrgIdsStr = this.getPageCache().get(KEY_FILTERORGS);
        if (!EmptyUtil.isEmpty(filterOrgIdsStr)) {
            return JSON.parseArray(filterOrgIdsStr, Long.class);
        }
        return Collections.emptyList();
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // 已生成凭证的单据反审核前需确认
            case "tblunaudit":
                // 未选择行时提示
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                    break;
                }
                // A Set removes repeated primary keys before they are used in the "in" filter.
                Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id", "in", idsSet);
                QFilter voucherFilter = new QFilter("isvoucher", "=", "1");
                // Only selected bills that already have a voucher (isvoucher "1") come back; when
                // there are none, the click goes ahead uncancelled and unaudit runs normally.
                DynamicObjectCollection cdmPayBillList =
                    QueryServiceHelper.query("cdm_payablebill", "id,isvoucher,billno", new QFilter[] {idFilter, voucherFilter});

                if (null != cdmPayBillList && cdmPayBillList.size() > 0) {
                    Set<String> voucherBillNos =
                            cdmPayBillList.stream().map(e -> (e.getString("billno"))).collect(Collectors.toSet());
                    logger.info("isVoucher list is:" + voucherBillNos);
                    // An empty delimiter with ";\r\n" appended after every number gives, for B001
                    // and B002, "B001;\r\nB002;\r\n", which is shown inside the confirm text.
                    StringJoiner msg = new StringJoiner("");
                    for (String billNo : voucherBillNos) {
                        msg.add(billNo);
                        msg.add(";\r\n");
                    }
                    String billnoStr = msg.toString();
                    this.getView()
                            .showConfirm(
                                    String.format(ResManager.loadKDString("单据“%s”已经生成凭证，是否继续反审核？", "PayableBillList_1",
                                            "tmc-cdm-formplugin", new Object[0]), billnoStr),
                                    MessageBoxOptions.YesNo, ConfirmTypes.Default,
                                    new ConfirmCallBackListener("CONFIRM_UNAUDITBILLLIST_CALLBACK", this));
                    // The original unaudit is cancelled; a Yes on the confirm invokes unaudit
                    // again under callback id CONFIRM_UNAUDITBILLLIST_CALLBACK.
                    evt.setCancel(true);
                }
                break;
            case "tblsuretybill":
                Set<Long> payBillIds =
                    selectedRows.stream().map(e -> (Long)e.getPrimaryKeyValue()).collect(Collectors.toSet());
                // Full objects are loaded with the list's own entity type because the surety
                // entries and their linked surety bills are read below.
                DynamicObject[] payBillApList = TmcDataServiceHelper.load(payBillIds.toArray(),
                        MetadataServiceHelper.getDataEntityType(listview.getBillFormId()));
                boolean isSuretyIng = false;
                for (int i = 0; i < payBillApList.length; i++) {
                    DynamicObject payBillAp = payBillApList[i];
                    String billingType = payBillAp.getString("paybilltype");
                    // Only bills whose paybilltype contains "guarantee" are checked; other
                    // selected bills pass without any check.
                    if (StringUtils.contains(billingType, "guarantee")) {
                        DynamicObjectCollection suretyBills = payBillAp.getDynamicObjectCollection("entry_surety");
                        for (DynamicObject suretyBill : suretyBills) {
                            DynamicObject suretyBillBo = suretyBill.getDynamicObject("suretybill");
                            // The flag is raised as soon as a linked surety bill's bizstatus is
                            // anything other than "surety_ing"; this break leaves only the entry
                            // loop, so the amount check below still runs for every guarantee bill.
                            if (!"surety_ing".equals(suretyBillBo.getString("bizstatus"))) {
                                isSuretyIng = true;
                                break;
                            }
                        }
                        // 判断保证金金额
                        BigDecimal suretyMoney = payBillAp.getBigDecimal("suretymoney");
                        // A compareTo result of 0 or more means the surety amount is zero or
                        // negative, so for example 0.00 blocks the deposit.
                        if (BigDecimal.ZERO.compareTo(suretyMoney) >= 0) {
                            // 提示信息
                            this.getView()
                                .showTipNotification(ResManager.loadKDString("请先维护保证金金额后再存入保证金。", "PayableBillList_7",
                                    "tmc-cdm-formplugin", new Object[0]));
                            evt.setCancel(true);
                            // Returns from the whole method, so the remaining bills are not
                            // checked and no confirm box is shown.
                            return;
                        }
                    }
                }
                // When flagged, the click is cancelled and a Yes on callback "surety_in" invokes
                // suretyconfigm; otherwise suretyconfigm is invoked straight away.
                if (isSuretyIng) {
                    this.getView().showConfirm(ResManager.loadKDString("已经存在保证金存入记录，是否继续存入保证金？", "PayableBillList_6",
                        "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener("surety_in", this));
                    evt.setCancel(true);
                } else {
                    this.getView().invokeOperation("suretyconfigm");
                }
                break;
            case "providebginfo":
                // 未选择行时提示
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                    break;
                }
                Set<Object> idSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                QFilter bgInfoIdFilter = new QFilter("id", "in", idSet);
                QFilter auditedFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
                QFilter noBgInfoFilter = new QFilter("backgroundinfo", "=", "0");
                // Counts the selected bills that are audited and still have backgroundinfo "0".
                DynamicObjectCollection cdmPayableBillList =
                    QueryServiceHelper.query("cdm_payablebill", "id,billstatus,backgroundinfo", new QFilter[] {bgInfoIdFilter, auditedFilter, noBgInfoFilter});
                // Every selected id must qualify: with three rows selected and only two
                // qualifying, the counts differ and only the tip is shown.
                if (null != cdmPayableBillList && cdmPayableBillList.size() == idSet.size()){
                    // Opens the modal background-info form; its result is saved in closedCallBack.
                    this.provideBackgroundInfo();
                    break;
                }
                this.getView().showTipNotification(
                    ResManager.loadKDString("已审核状态且未提供背景材料的票据才能操作提供背景材料。", "PayableBillEdit_8", "tmc-cdm-formplugin", new Object[0]));
                break;
            case "tbldraftinfoedit":
                // Zero or one selected row passes; more than one cancels the edit.
                if (selectedRows.size() > 1) {
                    this.getView().showTipNotification(new CdmBizResource().getNotMulitSelected());
                    evt.setCancel(true);
                }
                break;
            case "relatedprebill":
                // With nothing selected the operation is cancelled; afterDoOperation repeats the
                // same check for this key.
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请至少选择一个需要关联的应付票据。", "PayableApplyBillBatchList_3",
                                    "tmc-cdm-formplugin", new Object[0]));
                    evt.setCancel(true);
                    break;
                }
                break;
            default:
                break;
        }
    };

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "invalid":
                Set<Long> idSet = selectedRows.stream().map(e -> (Long)e.getPrimaryKeyValue()).collect(Collectors.toSet());
                // Reads the source of every selected bill; with nothing selected the query is
                // empty and nothing happens.
                DynamicObjectCollection billList = QueryServiceHelper.query(this.getBillFormId(), "id,billno,billstatus,source",
                    new QFilter[]{new QFilter("id", "in", idSet)});
                if (EmptyUtil.isNoEmpty(billList)) {
                    // Picks out the bills that came from cashier (CAS), which need the user to
                    // confirm before they are voided.
                    List<String> fromCasList = billList.stream().filter(b -> SourceEnum.CAS.getValue().equals(b.get("source")))
                        .map(b -> b.getString("billno")).collect(Collectors.toList());
                    if (!EmptyUtil.isEmpty(fromCasList)) {
                        // 来源于出纳的单据需确认后再作废
                        String fromCasBillNo = String.join("、", fromCasList);
                        this.getView().showConfirm(fromCasBillNo + new CdmBizResource().getTipInvalidCom(),
                                MessageBoxOptions.YesNo, new ConfirmCallBackListener("INVALID_CONFIRM", this));
                        break;
                    }
                    // Reached only when no selected bill came from cashier, so confirminvalid runs
                    // without asking.
                    this.getView().invokeOperation("confirminvalid");
                }
                break;
            case "viewcaspaybills":
                Object[] cdmPayBillIdArr = selectedRows.getPrimaryKeyValues();
                ListShowParameter parameter = new ListShowParameter();
                // The same parameter object is given to the helper and later shown, so whatever
                // the helper sets on it decides which list opens; an empty id set means no
                // downstream cashier bills exist.
                Set<Long> casPayBillIdSetAll = DraftHelper.getCasBillId(cdmPayBillIdArr, "paybill", "cas_paybill", parameter);
                if (EmptyUtil.isEmpty(casPayBillIdSetAll)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("下游不存在出纳单据。", "PayableApplyBillBatchList_3_1",
                                    "tmc-cdm-formplugin", new Object[0]));
                    break;
                }
                this.getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("INVALID_CONFIRM".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                this.getView().invokeOperation("confirminvalid");
            }
        } else if ("CONFIRM_UNAUDITBILLLIST_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                this.getView().invokeOperation("unaudit");
            }
        } else if ("confirm_close".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("suretyconfigm");
            }
        } else if ("surety_in".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                this.getView().invokeOperation("suretyconfigm");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Validates operations just before they run; setting cancel on args stops the operation.
        super.beforeDoOperation(args);
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if ("new".equals(operateKey) || "copy".equals(operateKey)) {
            List<Long> currFilterOrgList = this.getOrgIds();
            if (currFilterOrgList.size() != 1) {
                return;
            }
        } else if ("refund".equals(operateKey)) {
            // 检查选中单据是否都可退票
            if (!DraftHelper.isRefund(selectedRows.getPrimaryKeyValues(), true)) {
                this.getView().showErrorNotification(new CdmBizResource().getNoReFund());
                args.setCancel(true);
            }
        } else if (guaranteeOpSet.contains(operateKey)) {
            // With nothing selected, only a tip is shown and the operation is not cancelled here.
            if (selectedRows.size() == 0) {
                this.getView().showTipNotification(new CdmBizResource().getTipInvalidNorow());
                return;
            }
            Set<Object> idSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
            // A non-empty result is a message explaining why the guarantee trade is not allowed,
            // and it cancels the operation.
            String result =
                    GuaranteeHelper.validatedGuaranteeTrade(idSet, ReceivePayTypeEnum.PAYBILL.getValue(), operateKey);
            if (EmptyUtil.isNoEmpty(result)) {
                this.getView().showTipNotification(result);
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs after each operation has finished, branching on the operation key and its
        // OperationResult.
        super.afterDoOperation(args);
        IListView listview = (IListView)this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        // Ids are taken in selection order from the rows still selected when the operation
        // finishes; the guarantee and surety branches use them.
        List<Object> selectIds = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            selectIds.add(row.getPrimaryKeyValue());
        }
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        switch (operateKey) {
            // Maps operation keys to the trade type given to pushtradebill: remit goes to payoff,
            // payinterestdeal goes to payinterest, and refund, billsplit and redeem keep their own
            // names.
            case "remit":
                this.transerOperate(operationResult, "payoff");
                break;
            case "refund":
                this.transerOperate(operationResult, "refund");
                break;
            case "billsplit":
                this.transerOperate(operationResult, "billsplit");
                break;
            case "redeem":
                this.transerOperate(operationResult, "redeem");
                break;
            case "invalid":
                // Refreshes only when at least one bill was voided.
                if (!EmptyUtil.isEmpty(operationResult.getSuccessPkIds())) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            case "confirminvalid":
                // 弹出作废原因录入界面
                if (!EmptyUtil.isEmpty(operationResult.getSuccessPkIds())) {
                    FormShowParameter showForm = new FormShowParameter();
                    showForm.setFormId("cdm_invalidreason");
                    showForm.getOpenStyle().setShowType(ShowType.Modal);
                    showForm.setCloseCallBack(new CloseCallBack(this, "confirminvalid_closecallback"));
                    this.getView().showForm(showForm);
                    // 消息提示清空
                    args.getOperationResult().setShowMessage(false);
                }
                break;
            // 票据收票操作后结果弹窗
            case "remitreceive":
                if (operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("提示收票成功", "PayableBillList_0", "tmc-cdm-formplugin", new Object[0]));
                } else {
                    // On failure all error and validation messages are joined with no separator
                    // into one notification.
                    List<IOperateInfo> list = operationResult.getAllErrorOrValidateInfo();
                    StringBuilder sb = new StringBuilder();
                    for (IOperateInfo iOperateInfo : list) {
                        sb.append(iOperateInfo.getMessage());
                    }
                    this.getView().showErrorNotification(sb.toString());
                }
                break;
            case "drawbillsave":
                // Needs at least one successful id; a result marked successful but with no
                // successful ids also goes to the error branch.
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("确认出票成功", "PayableBillList_2", "tmc-cdm-formplugin", new Object[0]));
                } else {
                    List<IOperateInfo> list = operationResult.getAllErrorOrValidateInfo();
                    StringBuilder sb = new StringBuilder();
                    for (IOperateInfo iOperateInfo : list) {
                        sb.append(iOperateInfo.getMessage());
                    }
                    this.getView().showErrorNotification(sb.toString());
                }
                break;
            case "canceldrawbill":
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消出票成功。", "PayableBillList_3", "tmc-cdm-formplugin", new Object[0]));
                }
                break;
            case "payinterestdeal":
                this.transerOperate(operationResult, "payinterest");
                break;
            case "modifydata":
                if (operationResult != null && operationResult.isSuccess()) {
                    BillShowParameter parameter = new BillShowParameter();
                    parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // Opens the focused row, not the whole selection, in a new tab; the modifydata
                    // custom param tells the edit page to open in data-modify mode.
                    parameter.setPkId(listview.getFocusRowPkId());
                    parameter.setFormId("cdm_payablebill");
                    parameter.getCustomParams().put("modifydata", true);
                    this.getView().showForm(parameter);
                }
                break;
            case "relatedprebill":
                if (selectedRows == null || selectedRows.size() < 1) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请至少选择一个需要关联的应付票据。", "PayableBillList_5",
                                    "tmc-cdm-formplugin", new Object[0]));
                } else {
                    List<Long> ids = new ArrayList<>(8);
                    for (ListSelectedRow selectedRow : selectedRows) {
                        // The cast expects Long primary keys, matching the Long array sent to the
                        // related pre-bill page.
                        Long id = (Long)selectedRow.getPrimaryKeyValue();
                        ids.add(id);
                    }
                    // The page opens only when the operation succeeded for at least one bill, but
                    // it receives every selected id.
                    if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                        FormShowParameter para = new FormShowParameter();
                        para.setFormId("cdm_relatedprebill");
                        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        para.setCustomParam("srcbilltype", "cdm_payablebill");
                        para.setCustomParam("id", ids.toArray(new Long[0]));
                        this.getView().showForm(para);
                    }
                }
                break;
            case "cancelrelatedprebill":
                if (operationResult.isSuccess() && operationResult.getSuccessPkIds().size() > 0) {
                    this.getView().invokeOperation("refresh");
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("取消关联成功！", "PayableBillList_4", "tmc-cdm-formplugin", new Object[0]));
                }
                break;
            case "guarantee":
            case "unguarantee":
            case "accepterguarantee":
            case "unaccepterguarantee":
                // Opens the guarantee discount page whatever the operation result, passing the
                // operation key as biztype and the selected ids as billIds.
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> customParam = new HashMap<>();
                customParam.put("biztype", operateKey);
                customParam.put("billIds", selectIds);
                param.put("customParam", customParam);
                param.put("formId", "cdm_guarantee_discount");
                param.put("showType", ShowType.MainNewTabPage);
                CdmCommonHelper.showWebBill(param, this);
                break;
            // 保证金收回功能
            case "suretyunconfirm":
                // Only a successful run on exactly one bill opens the release bill; with several
                // bills selected no form opens.
                if (operationResult.isSuccess() && selectIds.size() == 1) {
                    // 消息提示清空
                    args.getOperationResult().setShowMessage(false);
                    // 打开保证金收回单页面
                    String suretyReleaseBillId = (String)operationResult.getCustomData().get("suretyReleaseBillId");
                    CdmCommonHelper.showFormBill("fbd_suretyreleasebill", Long.valueOf(suretyReleaseBillId),
                        OperationStatus.EDIT, this);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if (StringUtils.equals(closedCallBackEvent.getActionId(),"cdm_providebackgroundinfo")){
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            // Null or empty return data means the form was closed without confirming, so nothing
            // is saved.
            if (CollectionUtils.isEmpty(returnData)){
                return;
            }
            Date bgInfoDate = (Date)returnData.get("bgInfoDate");
            String bgInfoTransferee = (String)returnData.get("bgInfoTransferee");
            String bgInfoContent = (String)returnData.get("bgInfoContent");
            IListView listview = (IListView)this.getView();
            ListSelectedRowCollection selectedRows = listview.getSelectedRows();
            // Uses the rows selected when the form closes, which may differ from the rows checked
            // when the button was clicked.
            Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("id", "in", idsSet);
            // Loads only the background-info fields, then saves them directly through
            // SaveServiceHelper instead of running an operation.
            DynamicObject[] cdmPayBillList = BusinessDataServiceHelper.load("cdm_payablebill", "id,backgroundinfo,backgroundinfodate,backgroundinfotransferee,backgroundinfocontent", new QFilter[] {qFilter});
            if (cdmPayBillList == null || cdmPayBillList.length == 0){
                logger.warn("PayableBillList cdmPayBillList 实体数据为空");
                return;
            }
            for (DynamicObject payBill : cdmPayBillList) {
                // Setting backgroundinfo to "1" takes these bills out of the providebginfo rule,
                // which accepts only "0".
                payBill.set("backgroundinfo","1");
                payBill.set("backgroundinfodate",bgInfoDate);
                payBill.set("backgroundinfotransferee",bgInfoTransferee);
                payBill.set("backgroundinfocontent",bgInfoContent);
            }
            SaveServiceHelper.save(cdmPayBillList);
            this.getView().invokeOperation("refresh");
        } else if ("confirminvalid_closecallback".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> returnData = (Map<String, Object>)closedCallBackEvent.getReturnData();
            // Voids only when reason data comes back; closing the form without data leaves bills
            // confirmed but not voided.
            if (EmptyUtil.isNoEmpty(returnData)) {
                String invalidreason = (String)returnData.get("invalidreason");
                OperateOption option = OperateOption.create();
                // The reason is passed to the invalid operation as an option variable, not written
                // to the bills here.
                option.setVariableValue("invalidreason", invalidreason);
                this.getView().invokeOperation("invalid", option);
            }
        }
    }

    /**
     * Does nothing on a null or failed result; on success, invokes pushtradebill with the trade
     * type passed in through the tradeType option variable.
     */
    private void transerOperate(OperationResult operationResult, String type) {
        if (operationResult != null && operationResult.isSuccess()) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("tradeType", type);
            this.getView().invokeOperation("pushtradebill", option);
        }
    }
    private void provideBackgroundInfo() {
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cdm_providebackgroundinfo");
        para.getOpenStyle().setShowType(ShowType.Modal);
        // The action id must match the one checked in closedCallBack, where the returned date,
        // transferee and content are saved.
        para.setCloseCallBack(new CloseCallBack(this, "cdm_providebackgroundinfo"));
        this.getView().showForm(para);
    }
}
