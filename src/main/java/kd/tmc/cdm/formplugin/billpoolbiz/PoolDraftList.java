/*
 * List plugin for drafts held in bill pools (cdm_pooldraftbill). The list shows only drafts with a
 * bill pool whose company the user is authorized for. The bill-pool filter column lists only pools
 * of authorized orgs. Locking runs through the tbllock button: it opens a modal user-select form,
 * and the close callback stamps the selected drafts and runs the pooldraftlock operation. After
 * other operations the plugin shows notices, opens a pool business register for join or out, or
 * hands off track-down, then refreshes the list.
 */
package kd.tmc.cdm.formplugin.billpoolbiz;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.BizBusinessTypeEnum;
import kd.tmc.cdm.common.helper.BillPoolHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.OperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 票据池
 *
 */
public class PoolDraftList extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Only common filter columns on bill-pool fields get their combo items replaced.
        for(FilterColumn filterColumn: args.getFilterContainerInitEvent().getCommonFilterColumns()){
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (fieldName.startsWith("billpool.")) {
                // 应用标识
                String appId = this.getView().getFormShowParameter().getAppId();
                //登录人
                Long userId = RequestContext.get().getCurrUserId();
                // Authorized orgs are looked up against cdm_pooldraftbill_query, a different
                // entity key from the one setFilter uses.
                List<Long> authOrgIds= TmcOrgDataHelper.getAuthorizedBankOrgIdList(userId, appId,"cdm_pooldraftbill_query", "47150e89000000ac");
                // Map of authorized bill pools keyed by id, turned into combo items below.
                Map<Long, String> billPools = BillPoolHelper.getAuthorizedBillPool(authOrgIds);
                // With no authorized pools the column keeps its existing combo items.
                if(EmptyUtil.isNoEmpty(billPools)){
                    commonFilterColumn.setComboItems(BillPoolHelper.initBillPoolList(billPools));
                }

            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // "out" is blocked when more than one row is selected, because afterDoOperation opens a
        // register for just the first successful key.
        if(operateKey.equals("out")){
            ListSelectedRowCollection selectedRows = getSelectedRows();
            if(selectedRows.size()>1){
                this.getView().showTipNotification(ResManager.loadKDString("请选择单条数据进行处理！", "AbstractTmcListPlugin_1", "tmc-fbp-formplugin"));
                args.setCancel(Boolean.TRUE);
            }
        }
        // A pooldraftlock operation started from the list is always cancelled; locking goes
        // through the tbllock dialog, whose callback runs pooldraftlock through
        // OperateServiceHelper.
        if (operateKey.equals("pooldraftlock")) {
            args.setCancel(Boolean.TRUE);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        IListView listview = (IListView) this.getView();
        listview.getSelectedRows();
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            // Opens the lock-user selection modally; its close callback uses the form id as action
            // id, so closedCallBack can recognize it.
            case "tbllock":
                // 操作用户数据选择
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("cdm_lockbilluser_select");
                showParameter.setCloseCallBack(new CloseCallBack(this, "cdm_lockbilluser_select"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                return;
            default:
                return;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if("cdm_lockbilluser_select".equals(actionId)) {
            // The dialog returns a map; a null map or no "lockBillUser" entry means nothing was
            // chosen, so nothing is locked.
            Map<String, Object> returnData = (HashMap) e.getReturnData();
            if (returnData == null) {
                return;
            }
            DynamicObject lockBillUser = (DynamicObject) returnData.get("lockBillUser");
            if (lockBillUser == null) {
                return;
            }
            // With no selection, getSelectedIdList shows a tip and returns an empty list, and nothing
            // is locked.
            List<Long> selectIds = getSelectedIdList();
            if (selectIds.isEmpty()) {
                return;
            }
            DynamicObjectType type = EntityMetadataCache.getDataEntityType("cdm_pooldraftbill");
            DynamicObject[] drafts = BusinessDataServiceHelper.load(selectIds.toArray(), type);
            for (DynamicObject draft : drafts) {
                // Each draft gets the current user as lockbilluser and the chosen object as
                // poollockorg before the lock operation saves it.
                Long userPK = Long.valueOf(RequestContext.get().getUserId());
                draft.set("lockbilluser", userPK);
                draft.set("poollockorg", lockBillUser);
            }
            OperationResult execOperate = null;
            // Runs pooldraftlock on the stamped drafts in one batch.
            execOperate = OperateServiceHelper.executeOperate("pooldraftlock", "cdm_pooldraftbill", drafts, OperateOption.create());
            // Summary title from counts; with 5 drafts and 3 successful keys it reports 5 total, 3
            // locked and 2 failed.
            String title = String.format(ResManager.loadKDString("共%1$s张单据，加锁成功%2$s张，失败%3$s张", "PoolDraft_2", "tmc-cdm-formplugin"), drafts.length, execOperate.getSuccessPkIds().size(), drafts.length - execOperate.getSuccessPkIds().size());
            // When any draft fails, the title and decoded errors go to a modal bos_operationresult
            // form instead of a notification.
            if (!(execOperate == null || execOperate.isSuccess())) {
                FormShowParameter parameters = new FormShowParameter();
                parameters.getOpenStyle().setShowType(ShowType.Modal);
                parameters.setFormId("bos_operationresult");
                parameters.setShowTitle(false);
                parameters.setCustomParam("operateName", "");
                parameters.setCustomParam("title", title);

                String decodeMultiErrorMsg = TmcOperateServiceHelper.decodeMultiErrorMsg(execOperate);
                parameters.setCustomParam("errorMsg", decodeMultiErrorMsg);
                //错误信息已放入结果框，操作结果置为成功
                execOperate.setSuccess(true);
                this.getView().showForm(parameters);
            } else {
                // A full success shows a notice and refreshes the list so the new lock fields
                // appear.
                this.getView().showSuccessNotification(ResManager.loadKDString("加锁成功。", "PoolDraft_0", "tmc-cdm-formplugin"));
                BillList billList = this.getControl("billlistap");
                billList.refresh();
            }
        }

    }

    /**
     * 获取选中行的id集合
     * @return
     */
    protected List<Long> getSelectedIdList() {
        // Reads the current selection of the billlistap list control and casts each primary key to
        // Long.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<Long> idList = new ArrayList(selectedRows.size());
        // An empty selection shows a tip and returns the empty list, leaving callers to act on
        // zero ids.
        if (selectedRows.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据!", "AbstractTmcListPlugin_0", "tmc-fbp-formplugin"));
            return idList;
        } else {
            Iterator rowIterator = selectedRows.iterator();

            while(rowIterator.hasNext()) {
                ListSelectedRow listSelectedRowValue = (ListSelectedRow)rowIterator.next();
                idList.add((Long)listSelectedRowValue.getPrimaryKeyValue());
            }

            return idList;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        OperationResult operationResult = evt.getOperationResult();
        // Lock and unlock show a notice only on success; the list is refreshed at the end either
        // way.
        if (operateKey.equals("pooldraftlock")) {
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("加锁成功。", "PoolDraft_0", "tmc-cdm-formplugin"));
            }
        }
        else if(operateKey.equals("pooldraftunlock")){
            if (operationResult.isSuccess()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("解锁成功。", "PoolDraft_1", "tmc-cdm-formplugin"));
            }
        }
        else if (operateKey.equals("join")) {
            // join always opens a blank register with no draft id.
            this.showPoolBizBill(BizBusinessTypeEnum.JOIN, OperationStatus.ADDNEW, null);
        }
        else if (operateKey.equals("out")) {
            if (operationResult.isSuccess()) {
                List<Object> pkValues = operationResult.getSuccessPkIds();
                // The first successful key is passed as poolDraftId; beforeDoOperation has already
                // limited "out" to a single row.
                this.showPoolBizBill(BizBusinessTypeEnum.OUT, OperationStatus.ADDNEW, pkValues.get(0));
            }
        }else if (operateKey.equals("relationtrackdown")) {
            // Track-down is handed to DraftHelper and returns before the list refresh at the end.
            DraftHelper.relationTrackDown(this.getView(),operationResult);
            return;
        }
        // Every other operation key, matched here or not, ends with a list refresh.
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }


    /**
     * 打开票据池业务单据
     *
     * @param bizBusinessTypeEnum 票据池入池出池业务类型
     * @param operationStatus     状态
     * @param pkValue             票据池票据PKID
     */
    private void showPoolBizBill(BizBusinessTypeEnum bizBusinessTypeEnum, OperationStatus operationStatus, Object pkValue) {
        // Always opens a new register (pkId null); the draft id, if any, only travels in the
        // poolDraftId custom parameter.
        BillShowParameter parameter = new BillShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setAppId("cdm");
        parameter.setStatus(operationStatus);
        parameter.setFormId("cdm_billpoolbiz");
        parameter.setCustomParam("businesstype", bizBusinessTypeEnum.getValue());
        parameter.setCustomParam("poolDraftId", pkValue);
        parameter.setCaption(bizBusinessTypeEnum.getName());
        parameter.setPkId(null);
        this.getView().showForm(parameter);
    }

    /**
     * 设置单据所属票据池
     * @param e
     */
    public void setFilter(SetFilterEvent e) {
        // Two conditions are applied: billpool > 0 keeps only drafts assigned to a pool, and
        // company must be among the user's authorized orgs for cdm_pooldraftbill.
        List<QFilter> filterList = new ArrayList();
        QFilter filter = new QFilter("billpool", ">", 0);
        //应用标识
        String appId = this.getView().getFormShowParameter().getAppId();
        //登录人
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        //获取用户下具有票据池授权的组织
        List<Long> authOrgIds= TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId,"cdm_pooldraftbill", "47150e89000000ac");
        //只有授权池用户，才能查询数据操作
        filter.and(new QFilter("company", "in", authOrgIds));
        filterList.add(filter);
        e.setCustomQFilters(filterList);
    }

}
