/*
 * Form plugin logic for a draft trade bill that keeps dependent fields consistent as the user
 * edits. Field edits feed into handlers that fill or clear the deposit entry, revert out-of-range
 * amounts, zero or recompute interest figures, and fill the pledgee's bank and union number. Row
 * deletion in the draft entry "entrys" prunes the discount-interest entry, refills deposits and
 * reruns the totals and interest chain. The handlers share the skipPropChange flag, which is
 * raised just before the plugin writes a value back into the model itself.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.IFormView;
import kd.bos.form.field.AmountEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

 @SuppressWarnings("unchecked")
public class TradeBillTplEdit extends AbstractTmcBillEdit {

    private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);
    /**
     * Field keys whose change makes a previously computed bank interest stale; updateBankInterest
     * zeroes interest only when the changed key is in this list.
     */
    private static final List<String> updateBankInterestPayKeyList = Arrays.asList("rate", "interestday",
            "discount_days", "agreerate", "bizdate", "rptype", "drafttype", "draftbill",
        "dis_days");

    /**
     * 跳过属性改变事件标志,避免二次调用
     */
    private boolean skipPropChange;

    /**
     * 是否抵扣保证金变更处理
     */
    private void depositDeductChgEvt(Object propValue) {
        // 获取当前界面的保证金抵扣金额
        AmountEdit control = (AmountEdit) this.getView().getControl("dpdeductamount");
        // The value may arrive as "1"/"0" or "true"/"false", so both spellings count as checked.
        if ("1".equalsIgnoreCase(propValue.toString()) || "true".equalsIgnoreCase(propValue.toString())) {
            // 是否抵扣保证金=是，填充保证金分录，失败则取消勾选并提示
            try {
                // 将保证金信息填充至分录
                this.fillDepositDataEntry();
                //如果是抵扣保证金是勾选，并且保证金分录只有一条的时候，抵扣保证金才需要必填
                if(this.isOnlyOneSuretyEntry()){
                    // 设置保证金抵扣金额控件为必填
                    control.setMustInput(true);
                }
            } catch (Exception e1) {
                // 显示抛出异常信息
                this.getView().showErrorNotification(e1.getMessage());
                // Filling failed, so the checkbox is turned back off to keep the flag matching the
                // entry contents.
                getModel().setValue("depositdeduct", false);
            }
        } else {
            // 不抵扣，触发分录删除与抵扣金额清零/非必填
            this.getModel().deleteEntryData("depositentry");
            // Unchecking removes every deposit row and zeroes the total deduction, so no stale
            // deduction survives.
            this.getModel().setValue("deductamount", 0);
            control.setMustInput(false);
        }
    }

    /**
     * 保证金抵扣金额校验：保证金分录只有1行时，抵扣金额应大于0且小于等于保证金剩余金额；
     * 多行时，抵扣金额应小于等于该行保证金剩余金额。校验不通过时提示并恢复原值。
     *
     * @param provalueAmout
     *            保证金抵扣（更新后）
     * @param oldValue
     *            保证金抵扣（更新前）
     * @param rowIndex
     *            分录行号
     */
    private void dpdeductAmountChgEvt(BigDecimal provalueAmout, Object oldValue, int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObjectCollection depositEntrys = getModel().getDataEntity().getDynamicObjectCollection("depositentry");
        // With no deposit rows there is nothing to validate or recalculate.
        if (EmptyUtil.isEmpty(depositEntrys)) {
            return;
        }
        BigDecimal dpAmount = depositEntrys.get(rowIndex).getBigDecimal("dpremainamount");
        // One row needs 0 < amount <= remaining; e.g. remaining 1000 rejects 0 and 1200 but
        // accepts 800. With several rows only the upper bound applies, so 0 is allowed on any row.
        if (depositEntrys.size() == 1
                && ((provalueAmout.compareTo(BigDecimal.ZERO) <= 0) || (provalueAmout.compareTo(dpAmount) > 0))) {
            // Raised before writing the old value back, so the revert is marked as a plugin-made
            // write.
            skipPropChange = true;
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("抵扣保证金金额应大于0且小于等于保证金剩余金额。", "TradeBillTplEdit_33_1", "tmc-cdm-formplugin",
                            new Object[] {}));
            model.setValue("dpdeductamount", oldValue, rowIndex);// 更新值为原值
            return;
        }
        if (depositEntrys.size() > 1 && (provalueAmout.compareTo(dpAmount) > 0)) {
            skipPropChange = true;
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("抵扣保证金金额应小于等于保证金剩余金额。", "TradeBillTplEdit_33_3", "tmc-cdm-formplugin",
                            new Object[] {}));
            model.setValue("dpdeductamount", oldValue, rowIndex);// 更新值为原值
            return;
        }
        // 计算抵扣利息
        this.calcDeInterestAmount(rowIndex);
        // 计算保证金分录数据
        calcDepositData();
    }

    /**
     * Decides "isalldiscount" from the base configuration: collects the type codes of discount
     * banks flagged as default full discount and tests whether the first three characters of the
     * receiving body's union number are among them. Example: type codes {123, 456} and a union
     * number starting "123" give true.
     */
    @SuppressWarnings("rawtypes")
    private void setIsAllDiscountValue() {
        // 从缓存查询默认全额贴现的银行配置
        Map<Object, DynamicObject> config = TmcDataServiceHelper.loadFromCache("cdm_baseconfig",
                "id,discountbank,discountbank.banktype,discountbank.isdefaultalldiscount", null);
        DynamicObject recBody = (DynamicObject) this.getModel().getValue("recbody");
        // Without configuration or a receiving body the flag is forced to false rather than left
        // unchanged.
        if (config.isEmpty() || EmptyUtil.isEmpty(recBody)) {
            getModel().setValue("isalldiscount", Boolean.FALSE);
            return;
        }
        Set<String> bankCodes = new HashSet<>(16);
        config.values().forEach(s -> {
            DynamicObjectCollection discountBanks = s.getDynamicObjectCollection("discountbank");
            bankCodes.addAll(discountBanks.stream()
                    .filter(a -> EmptyUtil.isNoEmpty(a.getDynamicObject("banktype")) && a.getBoolean("isdefaultalldiscount"))
                    .map(a -> a.getDynamicObject("banktype").getString("type_code"))
                    .collect(Collectors.toSet()));
        });
        String unionNumber = recBody.getString("union_number");
        getModel().setValue("isalldiscount", EmptyUtil.isNoEmpty(unionNumber) && bankCodes.contains(unionNumber.substring(0, 3)));
    }

    /*
    * 模板设置了默认值后走默认值逻辑
    *
    * */
    private void findBillType(IDataModel model, DynamicObject propValue) {
        try {
            // Loads the bill type's field-control rows for "tradetype"; the loop below still
            // checks the key and stops at the first match. An empty default leaves tradetype as it
            // is, and any error is only logged, so the form keeps its current trade type.
            long billTypeId = (long) propValue.getLong("id");
            //查询单据类型默认值
            DynamicObject[] billTypeObjArr = TmcDataServiceHelper.load("bos_billtype", "id,fieldcontrolentry.fieldkey,fieldcontrolentry.defaultvalue",
                    new QFilter[]{new QFilter("id", "=", billTypeId),
                             new QFilter("fieldcontrolentry.fieldkey", "=", "tradetype")});
            if(EmptyUtil.isNoEmpty(billTypeObjArr)) {
                DynamicObject tempBillTypeObj = billTypeObjArr[0];
                DynamicObjectCollection fieldcontrolentry = tempBillTypeObj.getDynamicObjectCollection("fieldcontrolentry");
                Iterator iterator = fieldcontrolentry.iterator();
                while (iterator.hasNext()) {
                    DynamicObject fieldcontrol = (DynamicObject) iterator.next();
                    String fieldkey = fieldcontrol.getString("fieldkey");
                    if ("tradetype".equals(fieldkey)) {
                        String defaultvalue = fieldcontrol.getString("defaultvalue");
                        if (EmptyUtil.isNoEmpty(defaultvalue)) {
                            model.setValue("tradetype", defaultvalue);
                        }
                        break;
                    }
                }
            }
        }catch (Exception e){
            logger.error("findBillType has error:", e);
        }
    }

    /**
     * 清空入质账户账号与质权人开户行
     *
     * @param model
     */
    private void setPledgeInfo(IDataModel model) {
        // The flag is raised before each cleared field, since every setValue can raise its own
        // change event.
        skipPropChange = true;
        model.setValue("pledgeeaccount", null);// 清空原入质账号
        model.setValue("beendorsortext", null);// 清空账号文本
        skipPropChange = true;
        model.setValue("pledgeeopenbank", null);// 清空原入质开户银行
        skipPropChange = true;
        model.setValue("pledgeeopenbanknumber", null);// 清空原入质开户银行联行号
    }

    /**
     * 提示子票包金额修改范围，并恢复原值。
     *
     * @param oldValue
     *            变更值（原值）
     * @param rowIndex
     *            行索引
     * @param billAmount
     *            允许的最大金额
     */
    private void validateSplitAmount(Object oldValue, int rowIndex, BigDecimal billAmount) {
        // The message shows the allowed range 0.01 to billAmount, then the row's "billamt" is
        // restored to oldValue.
        this.getView().showErrorNotification(String.format(
                ResManager.loadKDString("子票包金额修改范围在 0.01 ~ %s之间。", "TradeBillTplEdit_29", "tmc-cdm-formplugin", new Object[] {}),
                billAmount));
        skipPropChange = true;
        this.getModel().setValue("billamt", oldValue, rowIndex);
    }

    /**
     * 贴现时，修改影响利息的字段后将银行利息与自贴企业利息清零
     * 
     * @param propName
     */
    private void updateBankInterest(String propName) {
        String tradeType = (String) getModel().getDataEntity().getString("tradetype");
        // Applies only to discount bills and only for keys in updateBankInterestPayKeyList; header
        // interest and the bank and own interest of every discount row are zeroed together.
        if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) &&
                updateBankInterestPayKeyList.contains(propName)) {
            getModel().setValue("owndiscountinterest", 0);// 自贴企业利息
            getModel().setValue("payinteramount_bank", 0);// 银行利息
            DynamicObjectCollection discountentrys = (DynamicObjectCollection) getModel().getValue("discountentry");
            for (int i = 0; i < discountentrys.size(); i++) {
                getModel().setValue("dis_payinterest_bank", 0, i);
                getModel().setValue("dis_owninterest_bank", 0, i);
            }
        }
    }

    /**
     * Total discount interest is the enterprise-paid interest plus the difference interest, e.g.
     * 100 + 20 = 120, written to "alldiscountinterest".
     */
    private void calcAllInterestMount() {
        // payinterestamount 企业付息的利息
        // discount_interest 差额利息
        BigDecimal payinterestamount = this.getModel().getDataEntity().getBigDecimal("payinterestamount");
        BigDecimal discount_interest = this.getModel().getDataEntity().getBigDecimal("discount_interest");
        BigDecimal allAmount = payinterestamount.add(discount_interest);
        getModel().setValue("alldiscountinterest", allAmount);
    }

    /**
     * 设置付息方可见性及必填性
     */
    private void setVisiableOfPayInterest() {
        // Visibility is set before the must-input rule, which depends on the pay-by-agreement
        // state.
        this.setPayInterestorVisible();
        this.setMustByIsPayByAgree();
    }

    /*
     * 非贴现、非付息时填充收付类型；否则收付类型为空时默认付款
     * */
    private void setrpty() {
        // Bills other than discount or pay-interest get their receipt/payment type filled; those
        // two keep any existing rptype and default to "paybill" only when it is empty.
        if (!DraftTradeTypeEnum.DISCOUNT.getValue().equals(getModel().getValue("tradetype")) && !DraftTradeTypeEnum.PAYINTEREST.getValue().equals(getModel().getValue("tradetype"))) {
            this.fillRpType();
        }else {
            Object rptype = getModel().getValue("rptype");
            if(EmptyUtil.isEmpty(rptype)){
                // 默认付款
                this.getModel().setValue("rptype", "paybill");
            }
        }
    }

    /**
     * Writes the pledgee open bank, then its union number: looked up from bd_bebank when a bank id
     * exists, otherwise taken from bankNum as passed.
     */
    private void fillBankDataWhenAccountChange(Object pkValue, String bankNum) {
        // 设置质权人开户行时跳过属性改变事件
        skipPropChange = true;
        this.getModel().setValue("pledgeeopenbank", pkValue);// 质权人开户行ID
        skipPropChange = true;
        // 有开户行时按开户行查询联行号，否则联行号取bankNum
        if (EmptyUtil.isNoEmpty(pkValue)) {
            queryBebankAndSetUnionNumber(pkValue);
        } else {
            this.getModel().setValue("pledgeeopenbanknumber", bankNum);// 质权人开户行联行号
        }
    }

    /**
     * Nothing is written when no bd_bebank row matches, so the previous union number remains.
     */
    private void queryBebankAndSetUnionNumber(Object pkValue) {
        if (EmptyUtil.isNoEmpty(pkValue)) {
            DynamicObject[] bd_bebankArr = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number",
                    new QFilter[] { new QFilter("id", "=", pkValue) });
            if (EmptyUtil.isNoEmpty(bd_bebankArr)) {
                String union_number = bd_bebankArr[0].getString("union_number");
                this.getModel().setValue("pledgeeopenbanknumber", union_number);// 质权人开户行联行号
            }
        }
    }

    /**
     * All four must-input flags are reset first, so they are only set for an electronic draft with
     * trade type "pledge" and a pledgee type. A pledgee type other than "bd_finorginfo" or "other"
     * gives (true, false, true, false); those two give (false, true, true, isOther).
     */
    private void setPledgeMustInput() {
        this.setPledgeAccountBankMustInput(false, false, false, false);
        DynamicObject billType = (DynamicObject) this.getModel().getValue("drafttype");
        if (null != billType && Objects.equals(billType.get("billmedium"), BillMediumEnum.ELECTRIC.getValue())) {
            Object tradetype = this.getModel().getValue("tradetype");
            Object pledgeetype = this.getModel().getValue("pledgeetype");
            if (null != tradetype && tradetype.equals("pledge") && null != pledgeetype) {
                boolean isOther = "other".equals(pledgeetype);
                if (!"bd_finorginfo".equals(pledgeetype) && !"other".equals(pledgeetype)) {
                    setPledgeAccountBankMustInput(true, false, true, isOther);
                } else {
                    setPledgeAccountBankMustInput(false, true, true, isOther);
                }
            }
        }
    }

    /**
     * Writes a value while the model is in init state, so the normal property-change handling is
     * not triggered; updateView then pushes the new value to the control.
     */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        view.updateView(key);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Discount-entry pruning applies only to pay-interest or discount bills and only when rows
        // of "entrys" were deleted.
        String tradeTypeStr = (String) getModel().getDataEntity(true).getString("tradetype");
        if ((DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeTypeStr)
                || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr))
                && e.getEntryProp().getName().equals("entrys") && e.getRowIndexs().length > 0) {
            // 删除分录时，同步删除差额利息分录对应数据
            DynamicObjectCollection discountentry = (DynamicObjectCollection) this.getModel().getValue("discountentry");
            DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entrys");
            // With no draft rows left, every discount row goes and the manual-edit flag is reset.
            if (EmptyUtil.isEmpty(entrys) || entrys.size() < 1) {
                discountentry.clear();
                getModel().setValue("iseditdiscountentry", '0');
            } else {
                // Keeps discount rows whose selected bill is still in "entrys"; e.g. remaining
                // bill ids {1, 2} and discount rows for 1, 2, 3 drop only the row for bill 3.
                Set<Long> selectEntryBIllIdSet = entrys.stream()
                        .map(x -> x.getDynamicObject("draftbill").getLong("id"))
                        .collect(Collectors.toSet());
                List<DynamicObject> discountEntrys = discountentry.stream()
                        .filter(o -> !selectEntryBIllIdSet.contains(o.getDynamicObject("dis_selectbillid").getLong("id")))
                        .collect(Collectors.toList());
                discountentry.removeAll(discountEntrys);
                logger.info("afterDeleteRow discountentry size is:" + discountentry.size());
                getView().updateView("discountentry");
            }
            // Discount days are recomputed only while the discount entry has not been edited by
            // hand, so manual figures are not overwritten.
            if (!getModel().getDataEntity().getBoolean("iseditdiscountentry")) {
                //删除之后，重新计算贴现天数
                Integer discountDay = TradeBillWorkcalendarHelper.getDiscountDayScountentryOff(this.getModel(), null);
                getModel().setValue("discount_days", discountDay);
            }
        }
        // Deposit rows are refilled after any "entrys" deletion, whatever the trade type.
        if (e.getEntryProp().getName().equals("entrys") && e.getRowIndexs().length > 0) {
            // 删除出账分录后重新填充保证金分录
            this.fillDepositDataEntry();
        }
        // Totals, fields, interest, amounts and collection are recalculated in this order after
        // every row deletion, since each step reads values set by the one before.
        this.sumDraftAmtAndCount();
        this.initFeilds();
        this.calcDiscountInterest();
        this.calcDiscAmt();
        this.calcCollection();
        this.initRefund(getModel().getDataEntity(true).getString("tradetype"));
    }
}
