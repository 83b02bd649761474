/*
 * Runs the list page for draft trade bills (cdm_drafttradebill), checking the selected rows before
 * toolbar clicks and operations and opening follow-up pages afterwards. When a check needs the
 * user's consent, the plugin cancels the operation, keeps its option in pendingOption and shows a
 * confirm dialog. confirmCallBack then re-invokes the same operation with that option marked
 * cdm_op_confirmed, and beforeDoOperation sees the mark and skips its checks on the second pass.
 * The confirm-completion button can open a modal finish-date form. Its close callback writes
 * bizfinishdate onto the qualifying endorse bills and then runs drawbillsave. After operations the
 * list is refreshed, or a tracking view or a manual write-off page is opened.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

/**
 * List plugin whose state between events is only pendingOption and the page cache entry
 * pendingDateString; everything else is re-queried from the selection on each event.
 */
public class TradeBillList extends AbstractTmcBillBaseList {
    private static Log logger = LogFactory.getLog(TradeBillList.class);
    private static final String OPT_VAR_CONFIRMED = "cdm_op_confirmed";
    /**
     * Option of an operation that was cancelled to show a confirm dialog. It is set just before
     * showConfirm, read and cleared once by consumePendingOption, and null when no dialog is
     * waiting.
     */
    private OperateOption pendingOption;
    /**
     * Operation keys after which afterDoOperation invokes refresh, so the list shows the changed
     * bill states.
     */
    private static final String[] needUpdateOpKeyArr = new String[]{"submitele","drawbillsave","canceldrawbill","syncebstatus","drawbillfail"};

    /**
     * Dispatches on the finished operation's key: refreshes for the keys in needUpdateOpKeyArr,
     * then handles tracking and write-off keys. Other keys only get the base handling.
     */
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        // The refresh runs whether or not the operation succeeded.
        if(Arrays.asList(needUpdateOpKeyArr).contains(operateKey)){
            this.getView().invokeOperation("refresh");
        }
        switch (operateKey) {
            case "relationtrackdown":
                // Only the first successful primary key is tracked, even when several rows
                // succeeded.
                if (opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
                    Object pkValue = args.getOperationResult().getSuccessPkIds().get(0);
                    // Loads just the entry draft bill references, which are all that is needed to
                    // find the downstream receivable deals.
                    DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(pkValue, "cdm_drafttradebill", "id,sourceid,entrys.draftbill");
                    List<Long> idList = new ArrayList(8);
                    if (tradeBill != null) {
                        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
                        Iterator entryIterator = entrys.iterator();

                        while(entryIterator.hasNext()) {
                            DynamicObject entry = (DynamicObject)entryIterator.next();
                            idList.add(entry.getDynamicObject("draftbill").getLong("id"));
                        }
                    }

                    // Receivable deal records are matched by their sourceid against the draft bill
                    // ids gathered from the entries, not against the trade bill id.
                    QFilter sourceIdFilter = new QFilter("sourceid", "in", idList);
                    DynamicObject[] receivableBill = TmcDataServiceHelper.load("cdm_electronic_rec_deal", "id,sourceid", new QFilter[]{sourceIdFilter});
                    List<Long> ids = new ArrayList(8);
                    int billCount = receivableBill.length;

                    for(int i = 0; i < billCount; ++i) {
                        DynamicObject receivableDeal = receivableBill[i];
                        ids.add(receivableDeal.getLong("id"));
                    }

                    List<Tuple<String, List<Long>>> tuples = new ArrayList();
                    // A tuple is added only when matches exist, so showTrackParameter may receive
                    // an empty list.
                    if (!EmptyUtil.isEmpty(ids)) {
                        tuples.add(new Tuple("cdm_electronic_rec_deal", ids));
                    }

                    TmcBotpHelper.showTrackParameter(tuples, this.getView());
                }
                break;
            case "beforewriteoff":
                if (opResult.isSuccess() && opResult.getSuccessPkIds().size() > 0) {
                    // Reads the succeeded bills as flat query rows, so company and currency come
                    // back as id values read with getLong.
                    DynamicObjectCollection tradeBillColl = QueryServiceHelper.query("cdm_drafttradebill", "id,bizfinishdate,currency,bankaccount,company,tradetype",new QFilter[]{new QFilter("id", "in", opResult.getSuccessPkIds())});
                    // Trade type, company and currency are taken from the first row and applied to
                    // the whole selection, so the write-off page is filtered as if all bills
                    // shared them.
                    String tradeTypeStr = tradeBillColl.get(0).getString("tradetype");
                    long companyId = tradeBillColl.get(0).getLong("company");
                    long currencyId = tradeBillColl.get(0).getLong("currency");
                    List<Long> currencyList = new ArrayList(1);
                    currencyList.add(currencyId);
                    List<Long> bankaccountList = new ArrayList(16);
                    Set<Date> finishBizDateSet = new HashSet<>(16);
                    for(DynamicObject tradeBill:tradeBillColl){
                        long bankaccount = tradeBill.getLong("bankaccount");
                        // The check uses the first bill's trade type for every row. A payoff
                        // selection therefore collects no bill accounts here and gets its accounts
                        // from the drawer-account query below.
                        if(!DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeTypeStr)) {
                            bankaccountList.add(bankaccount);
                        }
                        Date binFinishDate = tradeBill.getDate("bizfinishdate");
                        finishBizDateSet.add(binFinishDate);
                    }
                    // Direction defaults to pay. Discount and collect become rec, and every other
                    // type stays pay; for example a redeem bill maps to pay.
                    String direction = "pay";
                    if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr) || DraftTradeTypeEnum.COLLECT.getValue().equals(tradeTypeStr)){
                        direction = "rec";
                    }else if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeTypeStr) || DraftTradeTypeEnum.REDEEM.getValue().equals(tradeTypeStr)){
                        direction = "pay";
                    }
                    if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeTypeStr)){
                        // Querying an entry field returns one row per entry. A payoff bill with
                        // three entries gives three rows, and the set keeps each distinct drawer
                        // account once.
                        DynamicObjectCollection tradeBillCollPayOff = QueryServiceHelper.query("cdm_drafttradebill", "id,tradetype,entrys,entrys.draftbill,entrys.draftbill.draweraccount",
                                new QFilter[]{new QFilter("id", "in", opResult.getSuccessPkIds())});

                        // 收集出票人账户
                        Set<Long> payOffDrawBankAccSet = tradeBillCollPayOff.stream()
                                .map(e -> e.getLong("entrys.draftbill.draweraccount"))
                                .collect(Collectors.toSet());

                        bankaccountList.addAll(payOffDrawBankAccSet);

                    }

                    // Opens the manual write-off page in a new main tab and passes the selection
                    // filters as custom params for that page to read.
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("cas_manualwriteoff");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam("tradebillidSet",opResult.getSuccessPkIds());
                    showParameter.getCustomParams().put("sourcebill","cdm_drafttradebill");
                    showParameter.getCustomParams().put("billids",opResult.getSuccessPkIds());
                    showParameter.getCustomParams().put("filter_org",companyId);
                    showParameter.getCustomParams().put("filter_accountbank",bankaccountList);
                    showParameter.getCustomParams().put("filter_currency",currencyList);
                    showParameter.getCustomParams().put("fitler_direction",direction);
                    // The date set is sorted so its first and last elements bound the range. For
                    // finish days 9, 1 and 5, bizstartdate is day 1 and bizenddate is day 9.
                    if(EmptyUtil.isNoEmpty(finishBizDateSet)) {
                        // 对日期集合进行比较排序以得到最小的和最大的日期
                        List<Date> sortedDates = finishBizDateSet.stream().sorted().collect(Collectors.toList());
                        int size =sortedDates.size();
                        showParameter.getCustomParams().put("bizstartdate",sortedDates.get(0));
                        showParameter.getCustomParams().put("bizenddate",sortedDates.get(size-1));
                    }
                    this.getView().showForm(showParameter);
                }
                break;
            case "trackwriteoffpay":
                // Write-off flow tracking passes true for the pay side; the rec case below passes
                // false. Both use the current list selection rather than the operation result.
                List<Long> selectedIdList = this.getSelectedIdList();
                //核销流水跟踪
                TradeBillHelper.trackWriteOff(this.getView(),"cdm_drafttradebill",true,selectedIdList);
                break;
            case "trackwriteoffrec":
                List<Long> selectedIdListNew = this.getSelectedIdList();
                //核销流水跟踪
                TradeBillHelper.trackWriteOff(this.getView(),"cdm_drafttradebill",false,selectedIdListNew);
                break;
        }

    }

    /**
     * Checks toolbar clicks before they run. unaudit may be cancelled for a confirm dialog, and
     * the confirm-completion button validates the bills and then opens the date form or runs
     * drawbillsave itself.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "tblunaudit":
                // With no selected row a tip is shown and the method returns, leaving the click
                // itself uncancelled.
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification((new CdmBizResource()).getTipInvalidNorow());
                    return;
                }

                Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id", "in", idsSet);
                // Only bills flagged isvoucher = "1" are fetched, which the message treats as
                // bills that already have a voucher.
                QFilter voucherFilter = new QFilter("isvoucher", "=", "1");
                DynamicObjectCollection tradeBills = QueryServiceHelper.query("cdm_drafttradebill", "id,isvoucher,billno", new QFilter[]{idFilter, voucherFilter});
                if (null != tradeBills && tradeBills.size() > 0) {
                    Set<String> voucherBillNos = tradeBills.stream().map(e -> e.getString("billno")).collect(Collectors.toSet());
                    logger.info("isVoucher list is:" + voucherBillNos);
                    // Each bill number is followed by ";\r\n", so A and B give "A;\r\nB;\r\n". The
                    // order follows the HashSet and is not fixed.
                    StringJoiner msg = new StringJoiner("");
                    Iterator billnoIterator = voucherBillNos.iterator();

                    while (billnoIterator.hasNext()) {
                        String billno = (String) billnoIterator.next();
                        msg.add(billno);
                        msg.add(";\r\n");
                    }

                    String billnoStr = msg.toString();
                    // The click is cancelled and the dialog decides: Yes makes confirmCallBack
                    // invoke unaudit. With no voucher bills the click goes on unchanged.
                    this.getView().showConfirm(String.format(ResManager.loadKDString("单据“%s”已经生成凭证，是否继续反审核？", "TradeBillList_2", "tmc-cdm-formplugin", new Object[0]), billnoStr), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_UNAUDITBILLTRADELIST_CALLBACK", this));
                    evt.setCancel(true);
                }
                break;
            case "bar_drawbill":
                if (selectedRows.size() == 0) {
                    this.getView().showTipNotification((new CdmBizResource()).getTipInvalidNorow());
                    return;
                }
                // Confirm-completion button: every selected bill is checked, and the first failure
                // shows a tip and cancels the whole click.
                idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                idFilter = new QFilter("id", "in", idsSet);
                tradeBills = QueryServiceHelper.query("cdm_drafttradebill", "id,company,bizdate,electag,drafttype,drafttype.billmedium,bizfinishdate,tradetype,source,draftbilltranstatus,billno,billstatus", new QFilter[]{idFilter});
                Set<Long> willUpdateSet = new HashSet<>();
                Set<Date> dateSet = new HashSet<>();
                for(DynamicObject tradeBill:tradeBills){
                    String draftbilltranstatus = tradeBill.getString("draftbilltranstatus");
                    String billstatus = tradeBill.getString("billstatus");
                    // Only billstatus "C" passes; the message calls that the audited state. An
                    // empty status also fails.
                    if (EmptyUtil.isEmpty(billstatus) || !BillStatusEnum.AUDIT.getValue().equals(billstatus)) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("单据 %s:单据状态只有已审核状态才允许确认完成", "TradeBillList_4", "tmc-cdm-formplugin", new Object[0]), tradeBill.getString("billno")));
                        evt.setCancel(true);
                        return;
                    }
                    //不为空且状态是成功的
                    if(EmptyUtil.isNoEmpty(draftbilltranstatus) && DraftTranStatusEnum.SUCCESS.getValue().equals(draftbilltranstatus)){
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("单据 %s:票据交易状态为空或交易失败才允许确认完成", "TradeBillDrawBillValidator_9", "tmc-cdm-formplugin", new Object[0]), tradeBill.getString("billno")));
                        evt.setCancel(true);
                        return;
                    }
                    String tradetype = tradeBill.getString("tradetype");
                    // Only endorse bills can get a new finish date. A bill qualifies when it is
                    // not both electric-medium and electag, both company parameters are on, and
                    // its source is not cdm-draftallocate. A paper bill with both parameters on
                    // qualifies; an electric bill with electag set does not.
                    if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradetype)) {
                        String appId = AppMetadataCache.getAppInfo("cdm").getId();
                        // The parameter value is unboxed directly, so it must come back as a
                        // Boolean for the company.
                        boolean isAllowmodifydate = (Boolean) TmcParameterHelper.getAppParameter(appId, tradeBill.getLong("company"), "isallowmodifydate");
                        boolean isElect = Objects.equals(tradeBill.get("drafttype.billmedium"), BillMediumEnum.ELECTRIC.getValue());
                        boolean isElectTag = tradeBill.getBoolean("electag");
                        boolean issucwriteback = (Boolean) TmcParameterHelper.getAppParameter(appId, tradeBill.getLong("company"), "issucwriteback");
                        boolean isDraftallocate = SourceEnum.CDM_DRAFT_ALLOCATE.getValue().equalsIgnoreCase(tradeBill.getString("source"));
                        if ((!isElect || !isElectTag) && isAllowmodifydate && issucwriteback && !isDraftallocate) {
                            willUpdateSet.add(tradeBill.getLong("id"));
                            dateSet.add(tradeBill.getDate("bizdate"));
                        }
                    }
                }
                // Endorse bills whose entry draft bills come from the BEI source get an extra
                // confirm before anything is saved.
                Set<String> beiDraftBillNos = checkListBeiSourceDraftBills(idsSet);
                if (!beiDraftBillNos.isEmpty()) {
                    // The business date is kept in the page cache only when the qualifying bills
                    // share exactly one bizdate; otherwise an earlier click's date is dropped. It is
                    // stored in this pattern so confirmCallBack can parse it back with the same pattern.
                    if(EmptyUtil.isNoEmpty(dateSet) && dateSet.size() == 1) {
                        List<Date> dateList = new ArrayList(dateSet);
                        this.getPageCache().put("pendingDateString", DateUtils.formatString(dateList.get(0),"yyyy-MM-dd HH:mm:ss"));
                    } else {
                        this.getPageCache().remove("pendingDateString");
                    }
                    String billNos = String.join("、", beiDraftBillNos);
                    // The click is cancelled here. The date form or the save is started later from
                    // the CONFIRM_DRAWBILL_ELE_SOURCE_LIST_CALLBACK branch of confirmCallBack.
                    this.getView().showConfirm(String.format(ResManager.loadKDString("已选票据\"%1$s\"为电票签收票据，可通过直连完成背书，请确认是否手动执行确认完成？", "TradeBillTplEdit_43", "tmc-cdm-formplugin", new Object[0]), billNos, ""), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_DRAWBILL_ELE_SOURCE_LIST_CALLBACK", this));
                    evt.setCancel(true);
                    return;
                }
                // Qualifying endorse bills open the finish-date form, whose close callback saves
                // and then calls drawbillsave. Otherwise drawbillsave runs at once.
                if(EmptyUtil.isNoEmpty(willUpdateSet)) {
                    this.fillBizFinishDate(dateSet,willUpdateSet);
                }else{
                    logger.info("willUpdateSet is null");
                    this.callDraftSave();
                }
                break;
        }

    }

    /**
     * Each callback id is tested on its own, and only a Yes result acts. The re-invoked operations
     * take the saved option so beforeDoOperation lets them through.
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("CONFIRM_UNAUDITBILLTRADELIST_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().invokeOperation("unaudit");
        }

        if ("CONFIRM_SUBMITBILLTRADELIST_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // consumePendingOption marks the option as confirmed. Without the mark,
            // beforeDoOperation would run its checks again and show the same dialog in a loop.
            this.getView().invokeOperation("submit", this.consumePendingOption());
        }

        if ("CONFIRM_SAVEDISCOUNT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().invokeOperation("save", this.consumePendingOption());
        }

        if ("CONFIRM_SUBMIT_DISCOUNT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().invokeOperation("submit", this.consumePendingOption());
        }

        if ("CONFIRM_INVALID_CALLBACK".equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            this.getView().invokeOperation("invalid", this.consumePendingOption());
        }
        // After the BEI confirm, a cached pending date opens the finish-date form prefilled with
        // that date. Without one, for example when the qualifying bills had two different
        // bizdates, drawbillsave runs directly.
        if ("CONFIRM_DRAWBILL_ELE_SOURCE_LIST_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                String pendingDateString = this.getPageCache().get("pendingDateString");
                if(EmptyUtil.isNoEmpty(pendingDateString)){
                    Date pendingDate = DateUtils.stringToDate(pendingDateString,"yyyy-MM-dd HH:mm:ss");
                    this.fillBizFinishDate(Collections.singleton(pendingDate), null);
                }else {
                    logger.info("willUpdateSet is null");
                    this.callDraftSave();
                }
            }
        }
    }

    /**
     * Returns the option kept from the cancelled operation, or a new one if none was kept, with
     * cdm_op_confirmed set to "true". Clearing the field ensures one confirmation is used by one
     * re-invocation only.
     */
    private OperateOption consumePendingOption() {
        OperateOption op = this.pendingOption == null ? OperateOption.create() : this.pendingOption;
        op.setVariableValue(OPT_VAR_CONFIRMED, "true");
        this.pendingOption = null;
        return op;
    }

    /**
     * Opens the cdm_bizfinishdate form modally. Its bizdate is prefilled only when dateSet holds
     * exactly one date; with two or more distinct dates the form opens empty.
     */
    private  void fillBizFinishDate(Set<Date> dateSet, Set<Long> willUpdateSet){
        FormShowParameter para = new FormShowParameter();
        para.setFormId("cdm_bizfinishdate");
        // The action id ties the form's closing to the cdm_bizfinishdate_back branch in
        // closedCallBack.
        para.setCloseCallBack(new CloseCallBack(this, "cdm_bizfinishdate_back"));
        if(EmptyUtil.isNoEmpty(dateSet) && dateSet.size() == 1) {
            List<Date> dateList = new ArrayList(dateSet);
            para.setCustomParam("bizdate", dateList.get(0));
        }
        para.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(para);
    }


    /**
     * Handles the finish-date form closing. Without returned data, for example when the form is
     * closed without confirming, nothing is saved and drawbillsave is not run.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (StringUtils.equals("cdm_bizfinishdate_back", actionId)) {
            ParamMap dataMap = (ParamMap)returnData;
            if (dataMap != null) {
                IListView listview = (IListView) this.getView();
                ListSelectedRowCollection selectedRows = listview.getSelectedRows();
                // Re-reads the current list selection, so the rows selected when the button was
                // clicked must still be selected.
                Set<Object> idsSet = selectedRows.stream().map(e -> e.getPrimaryKeyValue()).collect(Collectors.toSet());
                QFilter idFilter = new QFilter("id", "in", idsSet);
                // BusinessDataServiceHelper.load returns full entities, so company and drafttype
                // are objects here. That is why the code reads getDynamicObject(...).getLong("id")
                // instead of the flat values used in beforeItemClick.
                DynamicObject[] tradeBills = BusinessDataServiceHelper.load("cdm_drafttradebill", "id,company,bizdate,electag,drafttype,bizfinishdate,tradetype,source", new QFilter[]{idFilter});
                Date payDate = (Date)dataMap.get("finishdate");
                for(DynamicObject cdmBill : tradeBills) {
                    String tradetype = cdmBill.getString("tradetype");
                    if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradetype)) {
                        String appId = AppMetadataCache.getAppInfo("cdm").getId();
                        boolean isAllowmodifydate = (Boolean) TmcParameterHelper.getAppParameter(appId, cdmBill.getDynamicObject("company").getLong("id"), "isallowmodifydate");
                        boolean isElect = Objects.equals(cdmBill.getDynamicObject("drafttype").get("billmedium"), BillMediumEnum.ELECTRIC.getValue());
                        boolean isElectTag = cdmBill.getBoolean("electag");
                        boolean issucwriteback = (Boolean) TmcParameterHelper.getAppParameter(appId, cdmBill.getDynamicObject("company").getLong("id"), "issucwriteback");
                        boolean isDraftallocate = SourceEnum.CDM_DRAFT_ALLOCATE.getValue().equalsIgnoreCase(cdmBill.getString("source"));
                        // Repeats the qualification rule from beforeItemClick, so only the same
                        // endorse bills get the returned finishdate. The other bills are loaded
                        // and saved unchanged.
                        if ((!isElect || !isElectTag) && isAllowmodifydate && issucwriteback && !isDraftallocate) {
                            cdmBill.set("bizfinishdate", payDate);
                        }
                    }
                }
                // The save runs in a new transaction. The error is remembered so that a failure
                // while closing is attached as suppressed to the original exception instead of
                // replacing it.
                TXHandle tx = TX.requiresNew();
                Throwable error = null;
                try {
                    TmcDataServiceHelper.save(tradeBills);
                } catch (Throwable ex) {
                    error = ex;
                    throw ex;
                } finally {
                    if (tx != null) {
                        if (error != null) {
                            try {
                                tx.close();
                            } catch (Throwable closeEx) {
                                error.addSuppressed(closeEx);
                            }
                        } else {
                            tx.close();
                        }
                    }
                }
            }
            // drawbillsave runs only after the finish dates have been saved, so it sees the new
            // dates.
            if (dataMap != null) {
                logger.info("list closedCallBack");
                callDraftSave();
            }
        }
    }


    /**
     * Invokes drawbillsave on the list with a fresh option. A failure is only logged here; because
     * drawbillsave is in needUpdateOpKeyArr, afterDoOperation refreshes the list either way.
     */
    private void callDraftSave(){
        OperateOption op = OperateOption.create();
        OperationResult operationResult = this.getView().invokeOperation("drawbillsave",op);
        if(!operationResult.isSuccess()){
            logger.info("list operationResult.getMessage:" + operationResult.getMessage());
        }
    }

    // 判断选择的数据中是否存在电票签收背书生单的情况，返回这些票据的票据号
    private Set<String> checkListBeiSourceDraftBills(Set<Object> tradeBillIds) {
        // 直接通过tradeBillId过滤出需要进行电票背书的交易单
        DynamicObjectCollection tradeBillsWithEntries = QueryServiceHelper.query("cdm_drafttradebill", "id,tradetype,entrys.draftbill.draftbillno,entrys.draftbill.source",
                new QFilter[]{new QFilter("id", "in", tradeBillIds), new QFilter("tradetype", "=", DraftTradeTypeEnum.ENDORSE.getValue())});
        // No endorse bills among the ids gives an empty set, which lets beforeItemClick skip the
        // BEI confirm.
        if (tradeBillsWithEntries == null || tradeBillsWithEntries.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> beiDraftBills = new HashSet(16);
        // The query returns one row per entry, so a bill with three entries gives three rows.
        // Every BEI-sourced entry adds its draft bill number, and repeated numbers collapse in the
        // set.
        for (DynamicObject tradeBill : tradeBillsWithEntries) {
            String source = tradeBill.getString("entrys.draftbill.source");
            String draftBillNo = tradeBill.getString("entrys.draftbill.draftbillno");
            if (SourceEnum.BEI.getValue().equals(source)) {
                beiDraftBills.add(draftBillNo);
            }
        }
        return beiDraftBills;
    }

    /**
     * Checks the selected bills before submit and invalid; a check can cancel the operation and
     * ask for confirmation first. A second pass carrying the confirmed mark returns at once.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();
        OperateOption optIn = operate.getOption();
        // The mark is only ever set by consumePendingOption, so only operations re-invoked from a
        // confirm dialog skip the checks.
        if (optIn != null && "true".equals(optIn.getVariableValue(OPT_VAR_CONFIRMED, "false"))){
            return;
        }
        String opKey = operate.getOperateKey();
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        Object[] pkArr = selectedRows.getPrimaryKeyValues();
        Set<Object> discountCompanyIds = new HashSet<>();
        StringJoiner msg = new StringJoiner("");
        StringJoiner msgStr = new StringJoiner("");
        StringJoiner allMsg = new StringJoiner("");
        // Loads the full entities of the selected rows so nested fields such as recbody, drafttype
        // and the entries can be read.
        DynamicObject[] drafttradebills = BusinessDataServiceHelper.load(pkArr, MetadataServiceHelper.getDataEntityType("cdm_drafttradebill"));
        String billnoStr;
        String billSaveStr;
        int index;
        int billCount;
        DynamicObject drafttradebill;
        if ("submit".equals(opKey)) {
            int length = drafttradebills.length;

            String busicontractno;
            // Gathers the companies of the discount bills to look up their direct-connection
            // settings in one query.
            for(index = 0; index < length; ++index) {
                DynamicObject bill = drafttradebills[index];
                if (this.isDiscountBill(bill)) {
                    discountCompanyIds.add(bill.getDynamicObject("company").getPkValue());
                }
            }

            ArrayList<Long> inElecticdirconset = getElecticdirconsetCompanyIds(discountCompanyIds.toArray(new Object[0]));
            billCount = drafttradebills.length;

            for(int i = 0; i < billCount; ++i) {
                drafttradebill = drafttradebills[i];
                busicontractno = drafttradebill.getString("busicontractno");
                Long companyId = drafttradebill.getDynamicObject("company").getLong("id");
                DynamicObject draftType = drafttradebill.getDynamicObject("drafttype");
                if (this.isDiscountBill(drafttradebill)) {
                    DynamicObject reBody = drafttradebill.getDynamicObject("recbody");
                    String number = null;
                    String billMedium = draftType.getString("billmedium");
                    if (!ObjectUtils.isEmpty(reBody)) {
                        DynamicObject bank_cate = reBody.getDynamicObject("bank_cate");
                        if (EmptyUtil.isNoEmpty(bank_cate)) {
                            number = bank_cate.getString("number");
                        }
                    }
                    // A discount bill is listed in msg when it has no contract number, its
                    // receiving bank category number equals the fixed code, it is electric, and
                    // its company has the setting. Only other bills go through the interest check.
                    if (StringUtils.isEmpty(busicontractno) && number != null && number.equals("BC-0032") && BillMediumEnum.ELECTRIC.getValue().equals(billMedium) && inElecticdirconset.contains(companyId)) {
                        msg.add(drafttradebill.getString("billno"));
                        msg.add(";\r\n");
                    }else{
                        // When notConfirmDisounctInterest returns false the bill is listed in
                        // msgStr, which the message describes as paid interest differing from the
                        // trial calculation.
                        boolean noNeedConfirm = TradeBillAmountHelper.notConfirmDisounctInterest(drafttradebill);
                        if(!noNeedConfirm){
                            msgStr.add(drafttradebill.getString("billno"));
                            msgStr.add(";\r\n");
                        }
                    }
                    boolean iseditdiscountentry = drafttradebill.getBoolean("iseditdiscountentry");
                    DynamicObjectCollection entry = drafttradebill.getDynamicObjectCollection("entrys");
                    // A discount bill with more than one entry and iseditdiscountentry off cancels
                    // the submit with its own dialog; OK re-submits through
                    // CONFIRM_SUBMIT_DISCOUNT_CALLBACK.
                    if(EmptyUtil.isNoEmpty(entry) && entry.size() > 1 && !iseditdiscountentry){
                        this.pendingOption = operate.getOption();
                        this.getView().showConfirm(ResManager.loadKDString("打开编辑利息明细开关才能完成提交电票在线贴现，是否继续？", "TradeBillTplEdit_36", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CONFIRM_SUBMIT_DISCOUNT_CALLBACK", this));
                        args.setCancel(true);
                    }
                }
            }
            billnoStr = msg.toString();
            billSaveStr = msgStr.toString();
            // Both bill lists are combined into one message, so the user answers a single dialog
            // for the whole selection.
            if (billnoStr != null && billnoStr.length() > 0) {
                allMsg.add(String.format(ResManager.loadKDString("(%s)单据浦发银行电票直连贴现必须维护交易合同号，是否继续？", "TradeBillList_1", "tmc-cdm-formplugin", new Object[0]), billnoStr));
            }
            if (billSaveStr != null && billSaveStr.length() > 0) {
                allMsg.add(String.format(ResManager.loadKDString("(%s)实付贴现利息与贴现试算结果不一致，是否继续？", "TradeBillList_1_1", "tmc-cdm-formplugin", new Object[0]), billSaveStr));
            }
            String allMsgStr = allMsg.toString();
            // Any collected text cancels the submit; OK re-invokes submit with the kept option
            // through CONFIRM_SUBMITBILLTRADELIST_CALLBACK.
            if (allMsgStr != null && allMsgStr.length() > 0) {
                this.pendingOption = operate.getOption();
                this.getView().showConfirm(allMsgStr, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CONFIRM_SUBMITBILLTRADELIST_CALLBACK", this));
                args.setCancel(true);
            }
        }

        if ("invalid".equals(opKey)) {
            // The void is held for confirmation when any selected bill has a non-empty
            // sourcebillid and isdrawfail set.
            boolean exsitHasSourceAndDrawFailed = Arrays.stream(drafttradebills).anyMatch(
                    e -> EmptyUtil.isNoEmpty(e.getLong("sourcebillid")) && e.getBoolean("isdrawfail")
            );
            if(exsitHasSourceAndDrawFailed){
                this.pendingOption = operate.getOption();
                this.getView().showConfirm(ResManager.loadKDString("业务处理单存在上游单据并且已经进行确认失败，直接作废会导致上游单据无法操作反审核或逆向删除（如上游单据需逆向处理可通过删除业务处理单处理），请确认是否继续作废？", "TradeBillList_1_2", "tmc-cdm-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CONFIRM_INVALID_CALLBACK", this));
                args.setCancel(true);
            }
        }

        // submitele first triggers beforesubmitele on the view; submitele itself is not cancelled
        // here.
        if("submitele".equals(opKey)) {
            this.getView().invokeOperation("beforesubmitele");
        }
    }

    /**
     * Discount check on the bill's trade type string; a null type returns false.
     */
    private boolean isDiscountBill(DynamicObject drafttradebill) {
        String tradtype = drafttradebill.getString("tradetype");
        return tradtype != null && tradtype.equals(DraftTradeTypeEnum.DISCOUNT.getValue());
    }

    /**
     * Returns the ids of the companies among the given ones that have a cdm_electicdirconset
     * record with the fixed directconnchannel id. The list is empty when none match, and a company
     * with several records appears several times.
     */
    private ArrayList<Long> getElecticdirconsetCompanyIds(Object[] companies) {
        List<Long> companyIds = new ArrayList(8);
        QFilter orgFilter = new QFilter("company", "in", companies);
        orgFilter.and("directconnchannel", "=", 544782186595789012L);
        DynamicObject[] electricDirects = BusinessDataServiceHelper.load("cdm_electicdirconset", "defaultaccount,company", orgFilter.toArray());
        if (electricDirects == null || electricDirects.length < 1) {
            return (ArrayList)companyIds;
        }
        int directCount = electricDirects.length;

        for(int i = 0; i < directCount; ++i) {
            DynamicObject electricDirect = electricDirects[i];
            companyIds.add(electricDirect.getDynamicObject("company").getLong("id"));
        }
        return (ArrayList)companyIds;
    }
}
