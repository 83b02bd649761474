/*
 * Edit-form plugin for an into-pool rule bill. The "pool" picker only offers pools whose company
 * is among the current user's authorized bank orgs. Changing the pool rebuilds the org entry from
 * that pool's companies. Clicking e_applicablecondition opens an expression editor over
 * receivable-bill fields, and closedCallBack writes the result back. A save is cancelled when
 * another rule already has the same name.
 */
package kd.tmc.cdm.formplugin.billpool;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.ExpressionType;

public class IntoPoolRuleEdit extends AbstractBillPlugIn {

    public static final String CDM_INTOPOOLRULE = "cdm_intopoolrule";
    /**
     * Form id of the expression editor that click opens for the applicable condition.
     */
    public static final String CDM_APPLY_CONDITION = "cdm_apply_condition";
    //应收票据表单标识
    public static final String SOURCEBILL = "cdm_receivablebill";


    /**
     * 注册事件
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only this control is registered here, so click handles only the e_applicablecondition
        // key.
        this.addClickListeners(new String[]{"e_applicablecondition"});
        this.initF7();
    }

    private void initF7() {
        this.initBillPool();
    }

    private void initBillPool() {
        // The authorized-org lookup runs inside the lambda, so it happens when the helper invokes
        // the filter rather than once at registration.
        TmcViewInputHelper.addF7Filter(this.getView(), "pool", (args) -> {
            return new QFilter("company", "in", this.getAuthorizedBankOrgId());
        });
    }

    private List<Long> getAuthorizedBankOrgId() {
        Long userId = RequestContext.get().getCurrUserId();
        String appId = this.getView().getFormShowParameter().getAppId();
        // Asks for orgs the current user is authorized for in this app against entity cdm_billpool
        // and the given permission item; the list feeds the "in" filter on company.
        List<Long> authorizedOrgIDList = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId,"cdm_billpool","47150e89000000ac");
        return authorizedOrgIDList;
    }

    /**
     * 属性值改变
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();

        // Only a change of the pool field rebuilds the org entry; other fields just reach the
        // superclass.
        if (StringUtils.equals(propName, "pool")) {
            //清旧数据
            model.deleteEntryData("entryentity_org");
            // The pool is read after the entry is cleared, so a cleared pool leaves the org entry
            // empty.
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject pool = dataEntity.getDynamicObject("pool");
            if (pool == null) {
                model.deleteEntryData("entryentity_org");
                return;
            }
            //业务单元集合：首行为创建组织，其后为票据池分录中的组织
            DynamicObject createPoolCompany = pool.getDynamicObject("company");
            DynamicObjectCollection poolCompany = pool.getDynamicObjectCollection("entryentity");
            // Loop index 0 writes the pool's creating company and each later index i writes entry
            // row i-1; for a pool with 2 entry rows, i runs 0, 1, 2 and creates three org rows.
            for (int i = 0; i <= poolCompany.size(); i++) {
                int row = this.getModel().createNewEntryRow("entryentity_org");
                if (i == 0){
                    // u_companyid stores the primary key value, not the company object.
                    model.setValue("u_companyid", createPoolCompany.getPkValue(), row);
                }else {
                    model.setValue("u_companyid",poolCompany.get(i - 1).getDynamicObject("e_company").getPkValue(),row);
                }
            }
        }
    }

    /**
     * 点击控件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // 应用条件
        String key = control.getKey();
        switch (key) {
            case "e_applicablecondition":
                //获取数据筛选层级关系树
                String fieldJson = ExpressionFromHelper.getSourceBillFieldNode(SOURCEBILL, "e_datafilter_tag",
                        ExpressionType.Condition,false,null,this);
                // The current e_datafilter_tag value is passed in, so the editor opens with the
                // condition already saved; e_datafilter_tag is also the key closedCallBack matches
                // on.
                ExpressionFromHelper.openExpressionForm(CDM_APPLY_CONDITION, SOURCEBILL, (String) this.getModel().getValue("e_datafilter_tag"), fieldJson, "e_datafilter_tag", this);
                break;
            default:
                break;
        }
    }

    /**
     * 操作执行前的校验
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        // The duplicate-name check runs only for the save operation.
        if (operate.getOperateKey().equals("save")) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            long pkValue = dataEntity.getLong("id");
            // Loads every other rule's id and name from cache, excluding the current id so an
            // edited rule is not compared with itself.
            DynamicObject[] intoPoolRules = BusinessDataServiceHelper.loadFromCache(CDM_INTOPOOLRULE, "id,name", new QFilter[]{new QFilter("id", "!=", pkValue)}).values().toArray(new DynamicObject[0]);
            OrmLocaleValue nameLocale = (OrmLocaleValue)this.getModel().getValue("name");
            // With no name value the check is skipped and the save goes ahead.
            if (nameLocale == null) {
                return;
            }

            String nameText = nameLocale.getLocaleValue();
            int ruleCount = intoPoolRules.length;

            for(int index = 0; index < ruleCount; ++index) {
                DynamicObject rule = intoPoolRules[index];
                String ruleName = rule.getString("name");
                // Names are compared as exact strings between the current locale text and each
                // cached rule's name.
                if (StringUtils.equals(ruleName, nameText)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("保存失败，规则名称不能重复，请重新填写。", "IntoPoolRuleEdit_0", "tmc-cdm-formplugin", new Object[0]));
                    // Cancelling stops the save; the first match is enough, so the loop returns at
                    // once.
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * 回调事件
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        String actionId = closedCallBackEvent.getActionId();

        // Only returns from the expression editor are handled; the helper writes the result into
        // e_datafilter_tag and refreshes e_applicablecondition.
        if (StringUtils.equals("e_datafilter_tag", actionId)) {
            ExpressionFromHelper.dealCallbackOfCloseForm(closedCallBackEvent, "e_applicablecondition", "e_datafilter_tag", this);
        }
    }


}
