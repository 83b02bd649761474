/*
 * Extends the shared cheque edit form for direct cheque purchases. It adds lookup filters for the
 * bank account and the bank, so each narrows the other and the account also follows the chosen
 * org. After binding, it clears the org when that org's CDM parameter requires the application
 * workflow. It also makes the start number mandatory and closes the form after a successful save.
 */
package kd.tmc.cdm.formplugin.cheque;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 空白票据领购插件
 *
 */
public class ChequePurchEditPlugin extends AbstractChequeEditPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit accountBank = this.getControl("accountbank");
        // Both lookups are handled by the beforeF7Select override below, which then delegates to
        // the base class.
        accountBank.addBeforeF7SelectListener(this);
        BasedataEdit bank = this.getControl("bank");
        bank.addBeforeF7SelectListener(this);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean checked = this.checkOrgParams();
        if (checked) {
            // The org is cleared when "ischequeapply" is on for it, so this form cannot be used
            // for that org; checkOrgParams has already shown the tip.
            this.getModel().setValue("org", null);
        }
        FieldEdit control = this.getControl("chequestartno");
        control.setMustInput(true);
        // Resets the dirty flag so the defaults and clearing done during binding are not treated
        // as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        OperationResult result = e.getOperationResult();
        //保存成功后关闭当前单据
        if ("save".equals(opKey)) {
            List<Object> list = result.getSuccessPkIds();
            // Returns when no primary keys succeeded, so a failed save leaves the form open.
            if (Utils.isListEmpty(list)) {
                return;
            }
            this.getView().invokeOperation("close");
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Runs the base filters first; the names handled here do not overlap with the base cases.
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        if (name.equals("accountbank")) {
            DynamicObject purchOrg = this.getModel().getDataEntity().getDynamicObject("org");
            DynamicObject bank = this.getModel().getDataEntity().getDynamicObject("bank");
            QFilter accountFilter = null;
            if (purchOrg != null) {
                accountFilter = new QFilter("company", "=", purchOrg.getPkValue());
            }
            if (bank != null) {
                QFilter bankFilter = new QFilter("bank", "=", bank.getPkValue());
                // Both conditions are combined when org and bank are both set. For example, with
                // org O and bank B, only accounts with company O and bank B are listed. With
                // neither set, the list opens unfiltered.
                accountFilter = accountFilter == null ? bankFilter : accountFilter.and(bankFilter);
            }
            if (accountFilter != null) {
                filterParameter.setFilter(accountFilter);
            }
        } else if (name.equals("bank")) {
            DynamicObject account = this.getModel().getDataEntity().getDynamicObject("accountbank");
            if (EmptyUtil.isNoEmpty(account) && EmptyUtil.isNoEmpty(account.getDynamicObject("bank"))) {
                // Once an account is chosen, the bank list shrinks to that account's own bank.
                filterParameter.setFilter(new QFilter("id", "=", account.getDynamicObject("bank").getLong("id")));
            }
        }
    }


    private boolean checkOrgParams() {
        DynamicObject company = this.getModel().getDataEntity().getDynamicObject("org");
        boolean isChequeApply = false;

        if (EmptyUtil.isNoEmpty(company)) {
            // Reads the CDM boolean parameter "ischequeapply" for this org. It returns false
            // without a lookup when no org is set.
            isChequeApply = TmcParameterHelper.getAppBoolParameter(TmcAppEnum.CDM.getId(), company.getLong("id"), "ischequeapply");

            if (isChequeApply) {
                this.getView().showTipNotification(ResManager.loadKDString("系统参数设定要求申请公司“%s”的票据购置必须通过票据购置申请流程，请检查。", "ChequePurchEditPlugin_10", "tmc-cdm-formplugin", new Object[]{company.getString("name")}));
            }
        }
        return isChequeApply;
    }

}
