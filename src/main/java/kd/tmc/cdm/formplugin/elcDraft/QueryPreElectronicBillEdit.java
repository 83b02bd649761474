/*
 * Dialog for choosing the company, direct-connection channel, bill account and interface type for
 * an electronic bill query. The OK button checks that company, channel and account are filled,
 * hands the primary keys back to the parent in a map, and closes. The company picker lists only
 * organizations the current user is authorized for. The account picker is narrowed by the
 * direct-connection settings for the chosen company and channel, plus account filters. New data
 * defaults the company to the current organization and the account to the configured default.
 * Changing to another company clears the account.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.enums.BankFuncEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class QueryPreElectronicBillEdit extends AbstractTmcBillEdit {
    /**
     * Key of the confirm button, shared by registerListener and click.
     */
    private static final String BTNOK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        Button btnok = (Button) this.getView().getControl(BTNOK);
        btnok.addClickListener(this);
        companyRegisterListener();
        defaultAccountF7Filter();
    }

    private void companyRegisterListener() {
        // The listener is attached only when the model has a company property and the form has
        // that control.
        if (this.getModel().getProperty("company") != null) {
            BasedataEdit company = (BasedataEdit) this.getControl("company");
            if (company != null) {
                company.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // The action id "company" routes the picker's selection to closedCallBack,
                    // which writes the chosen key into the model.
                    CloseCallBack closeCallBack = new CloseCallBack(this, "company");
                    showParameter.setCloseCallBack(closeCallBack);
                    String appId = this.getView().getFormShowParameter().getAppId();
                    Long userId = RequestContext.get().getCurrUserId();
                    // Organization ids the current user may use in this app and form. The picker
                    // shows only those ids, replacing its existing filter list.
                    List<Long> authOrgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, "cdm_pre_elecbill_query", "47150e89000000ac");
                    QFilter idFilter = new QFilter("id", "in", authOrgIds);
                    List<QFilter> listQFilter = new ArrayList<>(4);
                    listQFilter.add(idFilter);
                    showParameter.getListFilterParameter().setQFilters(listQFilter);
                });
            }
        }
    }

    private void defaultAccountF7Filter() {
        BasedataEdit accountEdit = (BasedataEdit) getControl("defaultaccount");
        accountEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {

            DynamicObject orgObj = (DynamicObject) this.getModel().getValue("company");
            DynamicObject channelObj = (DynamicObject) this.getModel().getValue("directconnchannel");

            // Without a company the picker is cancelled with an error, because the account filters
            // depend on it.
            if (Objects.isNull(orgObj)) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择资金组织", "QueryPreElectronicBillEdit_2", "tmc-cdm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(Boolean.TRUE);
                return;
            }
            // Without a channel it is cancelled too: the account filters depend on the channel id.
            if (Objects.isNull(channelObj)) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择直联渠道", "QueryPreElectronicBillEdit_3", "tmc-cdm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(Boolean.TRUE);
                return;
            }

            Long channelId = channelObj.getLong("id");
            // 根据条件获取银企直联设置
            QFilter orgFilter = new QFilter("company", "=", orgObj.getPkValue());
            QFilter channelFilter = new QFilter("directconnchannel", "=", channelId);
            // Every setting row for this company and channel is read from cache, and each
            // non-empty defaultaccount key is collected.
            DynamicObject[] electricDirects = BusinessDataServiceHelper.loadFromCache("cdm_electicdirconset", "id,defaultaccount", new QFilter[]{orgFilter, channelFilter}).values().toArray(new DynamicObject[0]);
            // 银企直联设置的默认账户id List
            List<Object> accountIds = new ArrayList<>();
            for (DynamicObject electricDirect : electricDirects) {
                if (EmptyUtil.isNoEmpty(electricDirect.getDynamicObject("defaultaccount"))) {
                    accountIds.add(electricDirect.getDynamicObject("defaultaccount").getPkValue());
                }
            }
            ListShowParameter showPara = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            long orgId = Long.parseLong(orgObj.getPkValue().toString());
            // An account is listed only if it meets all of these: it is a configured default
            // account, it passes the organization's account filter, its bank category id equals
            // the channel id, its bank interface flag is "1", and its bebankfunc contains the ECD
            // value.
            QFilter electricDirectIdsFilter = new QFilter("id", "in", accountIds);
            QFilter accountAuthAssignFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgId);
            QFilter bizObjFilter = new QFilter("bank.bank_cate.id", "=", channelId);
            QFilter isEBFilter = new QFilter("issetbankinterface", "=", "1");
            QFilter beBankFilter = new QFilter("bebankfunc", "like", "%" + BankFuncEnum.ECD.getValue() + "%");
            showPara.getListFilterParameter().setQFilters(Arrays.asList(electricDirectIdsFilter, accountAuthAssignFilter, bizObjFilter, isEBFilter, beBankFilter));
        });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("company".equals(actionId)) {
            // Only the first selected row is used. An empty selection leaves the company
            // unchanged.
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            if (!EmptyUtil.isEmpty(rows)) {
                ListSelectedRow row = rows.get(0);
                if (!EmptyUtil.isEmpty(row))
                    this.getModel().setValue("company", row.getPrimaryKeyValue());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        Map<String, Object> returnData = new HashMap<>();
        // Only the confirm button is handled; other clicks do nothing.
        if (StringUtils.equals(BTNOK, source.getKey())) {
            DynamicObject company = (DynamicObject) this.getModel().getValue("company");
            DynamicObject directConnChannel = (DynamicObject) this.getModel().getValue("directconnchannel");
            DynamicObject defaultAccount = (DynamicObject) this.getModel().getValue("defaultaccount");
            String interfaceType = (String) this.getModel().getValue("interfacetype");
            // Company, channel and account are checked; the interface type is returned as it is.
            if (EmptyUtil.isEmpty(company)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写资金组织!", "QueryPreElectronicBillEdit_0", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            if (EmptyUtil.isEmpty(directConnChannel)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写直联渠道!", "QueryPreElectronicBillEdit_4", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            if (EmptyUtil.isEmpty(defaultAccount)) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写票据账户!", "QueryPreElectronicBillEdit_1", "tmc-cdm-formplugin", new Object[0]));
                return;
            }
            // Primary keys rather than objects are returned, under keys that match the field
            // names.
            returnData.put("company", company.getPkValue());
            returnData.put("directconnchannel", directConnChannel.getPkValue());
            returnData.put("defaultaccount", defaultAccount.getPkValue());
            returnData.put("interfacetype", interfaceType);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        ChangeData changeData = changeSet[0];
        // 属性
        String name = e.getProperty().getName();
        if ("company".equals(name)) {
            Object newValue = changeData.getNewValue();
            // Clearing the company keeps the account. Only a new non-null company clears it,
            // because the account is tied to the company.
            if (newValue == null) {
                return;
            }
            // 切换资金组织时清空默认账户
            this.getModel().setValue("defaultaccount", null);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long orgId = RequestContext.get().getOrgId();
        // The company is set before the default account because the account lookup reads it.
        // Setting the account first would have it cleared by the company change.
        this.getModel().setValue("company", orgId);
        setDefaultAccount();
    }

    private void setDefaultAccount() {
        DynamicObject orgObj = (DynamicObject) this.getModel().getValue("company");
        if (EmptyUtil.isNoEmpty(orgObj)) {
            DynamicObject channelObj = (DynamicObject) this.getModel().getValue("directconnchannel");
            Long channelId = channelObj.getLong("id");
            // 根据条件获取银企直联设置
            QFilter orgFilter = new QFilter("company", "=", orgObj.getPkValue());
            QFilter channelFilter = new QFilter("directconnchannel", "=", channelId);
            // One setting row for this company and channel is read. If none exists, or it has no
            // defaultaccount, the account stays empty.
            DynamicObject electricDirect = BusinessDataServiceHelper.loadSingleFromCache("cdm_electicdirconset", "id,defaultaccount", new QFilter[]{orgFilter, channelFilter});
            if (!EmptyUtil.isEmpty(electricDirect) && electricDirect.getDynamicObject("defaultaccount") != null) {
                // 默认选项带出
                this.getModel().setValue("defaultaccount", electricDirect.getDynamicObject("defaultaccount").getLong("id"));
            }
        }
    }
}
