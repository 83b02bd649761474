/*
 * Drives the blank-cheque edit form shared by the purchase and purchase-apply forms. It narrows
 * the applicant and bill-type lookups, and fills the currency drop-down from the chosen bank
 * account. It keeps the prefix, suffix and start-number fields in step with the stored coderule
 * and startno fields. afterBindData rebuilds prefix, suffix and start number from coderule and
 * startno through decodeRule. Save and submit rebuild coderule and startno from them through
 * encodeRule, so the two methods must stay mirror images.
 */
package kd.tmc.cdm.formplugin.cheque;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 空白票据编辑插件基类
 *
 */
public class AbstractChequeEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the lookup listener for purchase, billtype and org;
        // beforeF7Select has no org case, so this class adds no filter to the org list.
        super.registerListener(e);
        BasedataEdit purchase = this.getControl("purchase");
        purchase.addBeforeF7SelectListener(this);
        BasedataEdit billType = this.getControl("billtype");
        billType.addBeforeF7SelectListener(this);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The list form's filter parameter is edited in place, so a filter set here applies only
        // to this one opening of the lookup.
        String name = evt.getProperty().getName();
        ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
        ListFilterParameter filterParameter = param.getListFilterParameter();
        switch (name) {
            case "purchase":
                DynamicObject purcheOrg = this.getModel().getDataEntity().getDynamicObject("org");
                // With no org chosen, the applicant list opens unfiltered.
                if (purcheOrg == null) break;
                // Applicants are limited to those whose entry rows have dpt equal to the chosen
                // org, with isIncludeAllSub passed as a custom parameter.
                QFilter filter = new QFilter("entryentity.dpt", "=",purcheOrg.getPkValue());
                param.setCustomParam("isIncludeAllSub",true);
                filterParameter.setFilter(filter);
                break;
            case "billtype":
                // Uses the same settlementtype and enable conditions as fillBillType, so the
                // default and the selectable bill types come from one set.
                filterParameter.setFilter(new QFilter("settlementtype", "=", "1").and(new QFilter("enable", "=", "1")));
                break;

        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change-set entry is read, so this assumes a single-row change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        // 选择银行账户,带出空白票据币别
        if (name.equals("accountbank") && newValue != null) {
            DynamicObject accountBank = (DynamicObject) newValue;
            fillCurrencys(accountBank);
        } else if ("prefix".equals(name) || "suffix".equals(name) || "chequestartno".equals(name)) {
            // Any edit to prefix, suffix or start number rebuilds coderule immediately.
            this.encodeRule();
        } else if ("org".equals(name)) {
            //切换申请部门清空申请人、银行
            this.getModel().setValue("purchase", null);
            this.getModel().setValue("accountbank", null);
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String key = e.getKey();
        if ("chequestartno".equals(key)) {
            // Matches only digit strings or the empty string. For example, "0012" passes and "12a"
            // is rejected.
            String pattern = "(\\d+)*";
            String value = (String) e.getValue();
            if (!Pattern.matches(pattern, value)) {
                // Cancelling stops the bad text from reaching the model, and updateView redraws
                // the field with the value still held there.
                e.setCancel(true);
                this.getView().updateView("chequestartno");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initFormDefualtData();
        // Must follow the default filling, because it reads coderule, replacechar and startno from
        // the bound data to refill the editable fields.
        this.decodeRule();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 保存编码规则
        if ("save".equals(operateKey) || "checkbillinfo".equals(operateKey) || "submit".equals(operateKey)) {
            // The drop-down holds the currency id as a string, and it is copied back into the real
            // currency field before saving or submitting.
            this.getModel().setValue("currency", this.getModel().getValue("currencylist"));

            String chequeStartNo = this.getModel().getDataEntity().getString("chequestartno");

            // Leading zeros are lost here: "0012" is stored as 12. decodeRule restores the width
            // from the number of replace characters in coderule. An empty start number is stored
            // as 0.
            this.getModel().setValue("startno", EmptyUtil.isEmpty(chequeStartNo) ? 0 : Long.parseUnsignedLong(chequeStartNo));

            // Runs last, so coderule matches the final prefix, suffix and start-number length
            // being saved.
            this.encodeRule();
        }
    }

    private void initFormDefualtData() {
        if (null == this.getModel().getValue("billtype")) {
            fillBillType();
        }
        DynamicObject acctBank = this.getModel().getDataEntity().getDynamicObject("accountbank");
        // Called even when accountbank is empty; fillCurrencys then returns without touching the
        // drop-down.
        fillCurrencys(acctBank);
    }

    /**
     * 填充默认票据类型
     */
    private void fillBillType() {
        QFilter filter = new QFilter("settlementtype", "=", "1");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Takes a single cached record matching both filters as the default bill type.
        DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache("cdm_billtype", new QFilter[]{filter, enableFilter});
        this.getModel().setValue("billtype", billType);
    }

    /**
     * 填充币别
     */
    private void fillCurrencys(DynamicObject accountBank) {
        if (EmptyUtil.isEmpty(accountBank)) return;

        ComboEdit currencyEdit = this.getControl("currencylist");

        DynamicObject currencyDB = this.getModel().getDataEntity().getDynamicObject("currency");
        // The currently saved currency id is the preferred default when the account has it.
        // Otherwise the first non-null account currency is used instead.
        String currencyDBId = Optional.ofNullable(currencyDB).map(currencyObj -> (currencyObj.getLong("id") + "")).orElse(null);
        String defualt = null;

        DynamicObjectCollection currencys = accountBank.getDynamicObjectCollection("currency");
        if (currencys != null) {
            List<ComboItem> propertyItems = new ArrayList<>(currencys.size());
            for (DynamicObject item : currencys) {
                ComboItem comboItem = new ComboItem();

                // The currency base data is read from position 1 of each row of the account's
                // currency collection. Rows without it add no item.
                DynamicObject currency = (DynamicObject) item.get(1);
                if (currency == null) continue;

                if (StringUtils.isEmpty(defualt) || currency.getString("id").equals(currencyDBId)) {
                    defualt = currency.getString("id");
                }

                comboItem.setValue(currency.getString("id"));
                comboItem.setCaption(new LocaleString(currency.getString("name")));
                propertyItems.add(comboItem);
            }
            currencyEdit.setComboItems(propertyItems);
            if (StringUtils.isNotEmpty(defualt)) {
                // Selecting a value only after the items are set ensures the chosen id is one of
                // the listed options.
                this.getModel().setValue("currencylist", defualt);
            }
        }
    }

    /**
     * 生成编码规则
     */
    private void encodeRule() {
        String prefix = this.getModel().getDataEntity().getString("prefix");
        String suffix = this.getModel().getDataEntity().getString("suffix");
        String chequeStartNo = this.getModel().getDataEntity().getString("chequestartno");
        String replaceChar = this.getModel().getDataEntity().getString("replacechar");
        StringBuilder codeRuleBuilder = new StringBuilder();

        codeRuleBuilder.append(prefix);
        // Emits one replace character per digit of the start number. For example, prefix "AB",
        // start number "0012", replace char "#" and suffix "CD" give "AB####CD".
        for (int i = 0; i < chequeStartNo.length(); i++) {
            codeRuleBuilder.append(replaceChar);
        }
        codeRuleBuilder.append(suffix);

        this.getModel().setValue("coderule", codeRuleBuilder.toString());
    }

    /**
     * 解析编码规则，获取起始号、前缀、后缀。
     */
    private void decodeRule() {
        String codeRule = this.getModel().getDataEntity().getString("coderule");
        if (EmptyUtil.isNoEmpty(codeRule)) {
            String replaceChar = this.getModel().getDataEntity().getString("replacechar");
            // "*" is escaped because split takes a regex and a bare "*" would not compile.
            String[] split = codeRule.split(replaceChar.equals("*") ? "\\*" : replaceChar);

            // Taking "AB####CD" split on "#" gives ["AB","","","","CD"], so the prefix is "AB" and
            // the suffix is "CD". For "AB####", split drops the trailing empties and leaves
            // ["AB"], so the suffix becomes "".
            this.getModel().setValue("prefix", split.length > 0 ? split[0] : "");
            this.getModel().setValue("suffix", split.length > 1 ? split[split.length - 1] : "");
            Long startNo = this.getModel().getDataEntity().getLong("startno");
            // The width is the count of the first replace character in coderule. With four of them
            // and startno 12, the format "%04d" gives "0012"; with none, the start number was empty.
            int len = (int) codeRule.chars().filter(ch -> ch == replaceChar.charAt(0)).count();
            String chequeStartNo = len == 0 ? "" : String.format("%0" + len + "d", startNo);
            this.getModel().setValue("chequestartno", chequeStartNo);
        }
    }
}
