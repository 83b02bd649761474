/*
 * Keeps the fields of a draft trade bill form consistent while the user edits them. Every property
 * change enters propertyChanged, which reads the first change record and the full bill entity,
 * then switches on the changed field to clear, fill, check or recalculate related values. The
 * trade type decides which interest, collection, deposit and sub-bill calculations run. Payee,
 * pledgee and interest-payer fields are resolved by their type into a bank account and opening
 * bank. The handler's own setValue calls re-enter it, so the flag skipPropChange suppresses
 * exactly one following event.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.helper.BankAccountHelper;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.PayerHelper;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * Form plugin for the trade bill template; it inherits getModel, getView, getControl and
 * getPageCache from AbstractTmcBillEdit, and all logic here runs inside the single propertyChanged
 * override.
 */
public class TradeBillTplEdit extends AbstractTmcBillEdit {
    /**
     * Shared class-level logger; the handler writes trace lines for trade type, bill type and
     * account-maintenance lookups to it.
     */
    private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);
    /**
     * Smallest split amount the billamt branch accepts; a split amount is valid only when it lies
     * between this value and the draft's own amount, both ends included.
     */
    private static final BigDecimal STANDARAMOUNT = new BigDecimal("0.01");
    /**
     * Static, so one value is shared by every instance of this plugin in the JVM; the bankacct
     * branch reads it and then always sets it back to false.
     */
    private static boolean isSetbank = false;
    // 为 true 时跳过下一次属性变化事件
    private boolean skipPropChange;

    /**
     * Single entry point for all field edits on the form, including the edits this method makes
     * itself through model.setValue, which re-enter it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        logger.info("start to propertyChanged:");
        // The parent handler always runs first, even for an event that the skip flag below then
        // drops.
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Whoever writes skipPropChange = true before a setValue wants the event fired by that
        // write to be ignored. The flag is cleared only here, by the next event that reaches this
        // point. So it stays set until some later property event consumes it, and that event does
        // nothing but return.
        if (skipPropChange) {
            skipPropChange = false;
            return;
        }
        IDataModel model = this.getModel();
        // Only the first change record is used, so the new value, old value and row index come
        // from one row even when a change set carries several.
        ChangeData[] valSet = e.getChangeSet();
        Object propValue = valSet[0].getNewValue();
        Object oldValue = valSet[0].getOldValue();
        int rowIndex = valSet[0].getRowIndex();
        // Passing true returns the entity with its entry collections loaded. The branches below
        // read the entry rows through it and through the model.
        DynamicObject draftTradeBill = (DynamicObject) model.getDataEntity(true);
        // Read after the model already holds the change, so inside the tradetype branch this is
        // the new trade type, not the old one.
        String tradeType = draftTradeBill.getString("tradetype");
        DynamicObject draftType = draftTradeBill.getDynamicObject("drafttype");
        String payeeTypeText = draftTradeBill.getString("payeetypetext");

        // Both flags are read once here. A branch that changes them through setValue still sees
        // the values they had when the event began.
        boolean iseditdiscountentry = (boolean) getModel().getDataEntity().getBoolean("iseditdiscountentry");
        boolean ispaybyagree = (boolean) getModel().getDataEntity().getBoolean("ispaybyagree");
        // 是否变化了票面金额
        if (propName.equals("billamt")) {
            // Marks in the page cache that the current event is a face-amount edit. Every later
            // event that is not skipped removes the mark, including nested ones fired by setValue
            // inside this same event. So the mark holds only until the first such nested event.
            this.getPageCache().put("billamtChange", "true");
        } else {
            this.getPageCache().remove("billamtChange");
        }

        // Some cases end in return rather than break. That is equivalent here, because nothing
        // runs after the switch.
        switch (propName) {
            case "payeetypetext":
                // Changing the payee type makes the old counterparty, account and bank
                // meaningless, so they are cleared. Each clear is preceded by the skip flag, so
                // the beendorsor and bankacct handlers do not look up banks for a value that is
                // being emptied.
                this.setBeendorsor();
                // 收款人切换
                skipPropChange = true;
                model.setValue("beendorsortext", null);
                skipPropChange = true;
                model.setValue("beendorsor", null);
                skipPropChange = true;
                model.setValue("bankacct", null);
                skipPropChange = true;
                model.setValue("bank", null);
                skipPropChange = true;
                model.setValue("bankcode", null);
                // Set to false on purpose before the last clear. The oppaccname event is therefore
                // handled normally instead of being swallowed.
                skipPropChange = false;
                model.setValue("oppaccname", null);
                break;
            // A new pledgee type invalidates the chosen pledgee and its bank data. These clears
            // are not guarded by the skip flag, so the pledgeebase empty-value path also runs and
            // blanks pledgeetext once more.
            case "pledgeetype":
                this.setPledgeeor();
                model.setValue("pledgeetext", null);
                model.setValue("pledgeebase", null);
                model.setValue("beendorsortext", null);
                model.setValue("pledgeeopenbank", null);
                model.setValue("pledgeeopenbanknumber", null);
                break;
            // A new trade type reconfigures the form. It caches the type and header values, sets
            // must-input rules and the receiving-body tip, and maps the type to a bill type. For
            // discount and interest-paying bills it then resets all interest figures.
            case "tradetype": {
                // 交易类型
                getPageCache().put("tradetypeCache", tradeType);
                // The company field is re-enabled on every trade-type change, whatever the
                // previous state was.
                getView().setEnable(Boolean.TRUE, new String[] { "company" });
                // 初始化 是否必录字段
                sePayOffMustInput();
                // The tip text chosen below depends on the trade type and is attached to this
                // control. If the type matches none of the listed values, an empty tip is added.
                BasedataEdit recbodyControl = (BasedataEdit) getControl("recbody");
                String tip = "";
                // For discount, the bank-account picker is limited to accounts of the selected
                // company whose status is normal or freeze. With no company chosen, the filter
                // list stays empty and the picker is unrestricted.
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                    // 贴现
                    tip = ResManager.loadKDString("指开户银行或其他合作金融机构。", "TradeBillTplEdit_0", "tmc-cdm-formplugin");

                    BasedataEdit payeeAcctBankF7001 = (BasedataEdit) getControl("bankaccount");
                    // The listener reads the company at the moment the picker opens, not when it
                    // is registered. A company changed later is still honoured.
                    payeeAcctBankF7001.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        DynamicObject payee = (DynamicObject) this.getModel().getValue("company");
                        List<QFilter> accountFilter = new ArrayList<>();
                        if (payee != null) {
                            QFilter tempQ = new QFilter("company", "in", payee.getLong("id"));
                            accountFilter.add(tempQ);

                            String[] temp = new String[] { "normal", "freeze" };
                            QFilter qFilter = new QFilter("acctstatus", "in", temp);
                            accountFilter.add(qFilter);
                        }
                        showParameter.getListFilterParameter().setQFilters(accountFilter);
                    });

                } else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
                    // 指质押权人
                    tip = ResManager.loadKDString("指质押权人", "TradeBillTplEdit_1", "tmc-cdm-formplugin");
                    // When the pledgee is a financial institution, the free-text pledgee name and
                    // pledgee account are hidden, because that pledgee type is resolved through
                    // the institution record instead.
                    String pledgeeType = (String) model.getDataEntity().getString("pledgeetype");
                    if ("bd_finorginfo".equals(pledgeeType)) {
                        this.getView().setVisible(Boolean.FALSE, new String[] { "pledgeetext" });
                        this.getView().setVisible(Boolean.FALSE, new String[] { "pledgeeaccount" });
                    }
                } else if (DraftTradeTypeEnum.TRUSTEESHIP.getValue().equals(tradeType)) {
                    // 托管
                    tip = ResManager.loadKDString("指托管机构", "TradeBillTplEdit_2", "tmc-cdm-formplugin");
                } else if (DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
                    // 托收
                    tip = ResManager.loadKDString("指开户银行或承兑人全称", "TradeBillTplEdit_3", "tmc-cdm-formplugin");

                    BasedataEdit payeeAcctBankF7001 = (BasedataEdit) getControl("bankaccount");
                    payeeAcctBankF7001.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        DynamicObject payee = (DynamicObject) this.getModel().getValue("company");
                        List<QFilter> accountFilter = new ArrayList<>();
                        if (payee != null) {
                            QFilter tempQ = new QFilter("company", "in", payee.getLong("id"));
                            accountFilter.add(tempQ);

                            String[] temp = new String[] { "normal", "freeze" };
                            QFilter qFilter = new QFilter("acctstatus", "in", temp);
                            accountFilter.add(qFilter);
                        }
                        showParameter.getListFilterParameter().setQFilters(accountFilter);
                    });
                }
                // Attaches the type-specific tip to the receiving-body field as plain text.
                recbodyControl.addTips(
                        new Tips("text", null, new LocaleString(tip), false, null));
                // 初始化缓存数据
                if (EmptyUtil.isNoEmpty(draftType)) {
                    // The bill type, business date and company are copied into the page cache as
                    // strings: the primary key, and for the date the yyyy-MM-dd HH:mm:ss form.
                    // Each is written only when the value is present, so an empty field leaves any
                    // earlier cache entry in place.
                    this.getPageCache().put("draftType", draftType.getPkValue().toString());
                }
                Date bizdate = draftTradeBill.getDate("bizdate");

                if (EmptyUtil.isNoEmpty(bizdate)) {
                    // Example: a business date on 5 March at 09:30 is stored as the text
                    // "<year>-03-05 09:30:00".
                    this.getPageCache().put("bizdate", DateUtils.formatString(bizdate, "yyyy-MM-dd HH:mm:ss"));
                }
                DynamicObject company = draftTradeBill.getDynamicObject("company");
                if (!EmptyUtil.isEmpty(company)) {
                    this.getPageCache().put("company", company.getPkValue().toString());
                }
                // 根据交易类型带出业务类型
                if (!EmptyUtil.isEmpty(propValue)) {
                    // Maps the trade type to its bill type through DraftTradeTypeEnum.getType. The
                    // bill type is set only when a mapping exists, and that write fires the
                    // billtype branch, which maps back the other way.
                    logger.info("propValue:" + propValue);
                    logger.info("tradeYpe:" + draftTradeBill.getString("tradetype"));
                    // The mapping returns an empty value for trade types that have no bill type;
                    // the setValue below is then skipped.
                    String type = DraftTradeTypeEnum.getType(propValue.toString());// 业务类型
                    if (EmptyUtil.isNoEmpty(type)) {
                        model.setValue("billtype", type);
                    }
                }
                // These refresh the refund defaults, the pledge must-input rules and the
                // receipt/payment type setup for the new trade type. They run after the bill type
                // has been derived.
                initRefund(propValue.toString());
                setPledgeMustInput();
                setrpty();
                // For interest-paying and discount bills the discount rows and every interest
                // figure are reset, so no result computed under the old trade type survives. Each
                // write is skipped, so the rate, days and agreement-rate handlers do not
                // recalculate from half-cleared data. The agreement rate returns to 100.
                if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)
                        || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)){
                    skipPropChange = true;
                    model.deleteEntryData("discountentry");
                    //利息总额
                    skipPropChange = true;
                    model.setValue("roughly_interest",0);
                    //贴现利息总额
                    skipPropChange = true;
                    model.setValue("alldiscountinterest",0);
                    //利率
                    skipPropChange = true;
                    model.setValue("rate",0);
                    //贴现天数
                    skipPropChange = true;
                    model.setValue("discount_days",0);
                    //协议付息金额
                    skipPropChange = true;
                    model.setValue("payinterestamount",0);
                    //贴现利息
                    skipPropChange = true;
                    model.setValue("discount_interest",0);
                    //利息付款人
                    skipPropChange = true;
                    model.setValue("payerofinterest",null);
                    //利息付款人名称
                    skipPropChange = true;
                    model.setValue("payerofinterestname",null);
                    //协议付息比例
                    skipPropChange = true;
                    model.setValue("agreerate",100);
                    //自付贴现利息
                    skipPropChange = true;
                    // The next two writes are not guarded. payinteramount_bank fires its own
                    // event, and setting iseditdiscountentry to the character '1' runs the
                    // iseditdiscountentry branch's editing path, which zeroes the rate and days
                    // and rebuilds the discount rows.
                    model.setValue("owndiscountinterest",0);
                    //经办银行承担金额
                    model.setValue("payinteramount_bank",0);
                    //是否编辑贴现明细
                    model.setValue("iseditdiscountentry",'1');
                }
                // Runs for every trade type, after all the resets, so the bank interest is
                // recomputed from the cleared figures.
                updateBankInterest(propName);
                break;
            }
            // The reverse of the tradetype mapping: when a bill type is chosen, the trade type
            // bound to its id is written back to the form.
            case "billtype": {
                Object typeStr = this.getModel().getValue("tradetype");
                String tadeType = draftTradeBill.getString("tradetype");
                logger.info("propValue that is that:" + propValue + "," + typeStr + "," + tadeType);
                // A cleared bill type changes nothing. The trade type keeps its current value.
                if (!EmptyUtil.isEmpty(propValue)) {
                    // 根据业务类型带出交易类型
                    String valueType = DraftTradeTypeEnum.getValue(draftTradeBill.getDynamicObject("billtype")
                            .getString("id"));
                    // If the bill type id maps to no trade type, findBillType handles the selected
                    // object and the branch ends without touching tradetype.
                    if (EmptyUtil.isEmpty(valueType)) {
                        this.findBillType(model, (DynamicObject) propValue);
                        break;
                    }
                    logger.info("valueType is:" + valueType);
                    model.setValue("tradetype", valueType);
                }
                break;
            }
            // Switching between receiving and paying bills clears the selected drafts, the bank
            // account, the receiving body, the currency, the amount and the draft count. It then
            // rebuilds the payment entry.
            case "rptype":
                model.deleteEntryData("entrys");
                model.setValue("bankaccount", null);
                model.setValue("recbody", null);
                model.setValue("recbodyname", null);
                model.setValue("currency", null);
                model.setValue("amount", null);
                model.setValue("draftcount", null);
                // Rebuilt after the clears, so it starts from an empty draft list.
                this.initPayBillEntry();
                if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                    model.deleteEntryData("subentrys");
                }
                if(DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)){
                    model.deleteEntryData("discountentry");
                }
                // For split, interest-paying and refund bills, a receiving bill or an empty type
                // shows the drawer bank as a lookup field (drawerbankid). A paying bill shows it
                // as free text (drawerbank).
                if (EmptyUtil.isNoEmpty(tradeType) && (tradeType.equals(DraftTradeTypeEnum.BILLSPLIT.getValue())
                        || tradeType.equals(DraftTradeTypeEnum.PAYINTEREST.getValue())
                        || tradeType.equals(DraftTradeTypeEnum.REFUND.getValue()))) {
                    if ("receivebill".equals(propValue) || EmptyUtil.isEmpty(propValue)) {
                        this.getView().setVisible(false, "drawerbank");
                        this.getView().setVisible(true, "drawerbankid");
                    }
                    if ("paybill".equals(propValue)) {
                        this.getView().setVisible(true, "drawerbank");
                        this.getView().setVisible(false, "drawerbankid");
                    }
                }
                break;
            // A new draft type empties everything selected under the old type. It then derives the
            // trade type, resets interest data for discount and interest-paying bills, sets the
            // credit type and recounts the drafts.
            case "drafttype":
                this.showRecBody();
                model.deleteEntryData("entrys");
                model.setValue("bankaccount", null);
                model.setValue("recbody", null);
                model.setValue("recbodyname", null);
                model.setValue("currency", null);
                model.setValue("amount", null);
                model.setValue("draftcount", null);
                // A cleared draft type skips the trade-type lookup but still goes through all the
                // resets below.
                if (propValue != null) {
                    this.selectTradeType((DynamicObject) propValue);
                }
                if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) {
                    model.deleteEntryData("subentrys");
                }
                // Same reset as in the tradetype branch, with each write skipped. The interest
                // payer is overwritten only when one is set, and iseditdiscountentry is left as it
                // was.
                if(DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)
                || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)){
                    skipPropChange = true;
                    model.deleteEntryData("discountentry");
                    //利息总额
                    skipPropChange = true;
                    model.setValue("roughly_interest",0);
                    //贴现利息
                    skipPropChange = true;
                    model.setValue("discount_interest",0);
                    //贴现利息总额
                    skipPropChange = true;
                    model.setValue("alldiscountinterest",0);
                    //利率
                    skipPropChange = true;
                    model.setValue("rate",0);
                    //贴现天数
                    skipPropChange = true;
                    model.setValue("discount_days",0);
                    //协议付息金额
                    skipPropChange = true;
                    model.setValue("payinterestamount",0);
                    //利息付款人
                    if(null!=model.getValue("payerofinterest")){
                        // Written as 0 rather than null. The skip flag stops the payerofinterest
                        // branch from reacting to it.
                        skipPropChange = true;
                        model.setValue("payerofinterest",0);
                    }
                    //协议付息比例
                    skipPropChange = true;
                    model.setValue("agreerate",100);
                    //自付贴现利息
                    skipPropChange = true;
                    model.setValue("owndiscountinterest",0);
                }

                // Only a discount bill inherits the credit type configured on its draft type.
                // Every other trade type, and a discount bill without a draft type, ends with
                // credittype cleared. A draft type with no credit type leaves the field unchanged.
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                    // 贴现 根据票据类型带出信用类型
                    DynamicObject draftTypeDy = (DynamicObject) getModel().getDataEntity().getDynamicObject("drafttype");
                    if (null != draftTypeDy) {
                        DynamicObject credittype = draftTypeDy.getDynamicObject("credittype");
                        if (null != credittype) {
                            getModel().setValue("credittype", credittype.getPkValue());
                        }
                    } else {
                        getModel().setValue("credittype", null);
                    }
                } else {
                    getModel().setValue("credittype", null);
                }
                // Runs after the credit type is settled and before the draft count is recalculated
                // from the new draft type.
                setPledgeMustInput();

                // 根据票据类型带票据张数
                this.calculateDraftBillCount();
                // 若值改变 更新利息
                this.updateBankInterest(propName);
                break;
            // Choosing or clearing a draft in an entry row re-derives the totals, the discount or
            // collection results and the header currency and company. It then sets the row's face
            // amount from the draft's available amount.
            case "draftbill":
                // 更换票据 更换汇票与交易金额/面额关联字段
                if (EmptyUtil.isEmpty(propValue)) {
                    // Clearing the draft also clears the face amount. That write fires the billamt
                    // branch, which reports that no draft is selected.
                    this.getModel().setValue("billamt", null);
                }
                // Totals and counts are summed first, so the discount and collection calculations
                // below work on the updated totals.
                sumDraftAmtAndCount();
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                    this.calcDiscountInterest();
                    this.calcDiscAmt();
                } else if (DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
                    this.calcCollection();
                }
                // Currency is filled from the draft only when the header has none; an existing
                // currency is never overwritten here.
                if (!EmptyUtil.isEmpty(propValue)) {
                    if (EmptyUtil.isEmpty(model.getValue("currency"))) {
                        model.setValue("currency", ((DynamicObject) propValue).getDynamicObject("currency").getPkValue());
                    }
                    // For every trade type except redeem, the header company is taken from the
                    // draft's company.
                    if (!DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
                        model.setValue("company",
                                ((DynamicObject) propValue).getDynamicObject("company").getPkValue());
                    }
                    // The row's face amount starts at the draft's available amount. That fires the
                    // billamt branch for this same row.
                    model.setValue("billamt", ((DynamicObject) propValue).getBigDecimal("availableamount"),
                            rowIndex);
                }
                // These run for both selection and clearing, after the row values are settled.
                this.initFeilds();
                this.initRefund(getModel().getDataEntity(true).getString("tradetype"));
                this.fillDepositDataEntry();
                // 若值改变 更新利息
                this.updateBankInterest(propName);
                break;
            // A new business date is checked against the drafts and then falls through into the
            // poundage and interest cases. Discount dates later than a draft's expiry are
            // rejected, and payoff bills recalculate deducted interest and deposits instead.
            case "bizdate": {
                DynamicObjectCollection entrys = model.getEntryEntity("entrys");
                // Checked only for discount bills that have draft rows and a non-empty date.
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) && !EmptyUtil.isEmpty(entrys)
                        && !EmptyUtil.isEmpty(propValue)) {
                    Date bizDate = (Date) propValue;
                    for (DynamicObject entry : entrys) {
                        DynamicObject draft = (DynamicObject) entry.getDynamicObject("draftbill");
                        Date expireDate = draft.getDate("draftbillexpiredate");
                        // The first draft whose expiry date is before the new business date stops
                        // the loop. Example: a business date of 10 June with a draft expiring on 1
                        // June is rejected.
                        if (bizDate.after(expireDate)) {
                            this.getView().showTipNotification(new CdmBizResource().getTipBizdateLgExpiredate());
                            skipPropChange = true;
                            // The rejected date is replaced with the current date and time; the
                            // skip flag keeps this write from running the bizdate branch again.
                            model.setValue("bizdate", new Date());// 交易日期必须不晚于票面到期日
                            skipPropChange = false;
                            return;
                        }
                    }
                }
                // Payoff bills recompute the deducted interest of every deposit row and the
                // deposit totals, then return without reaching the shared interest code below.
                if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType) && !EmptyUtil.isEmpty(entrys)
                        && !EmptyUtil.isEmpty(propValue)) {
                    // 兑付 交易日期改变，兑付利息改变
                    calcDeInterestAmountAllEntry();
                    calcDepositData();
                    return;
                }
                // Updates bank interest for the new date, then falls through into the poundage
                // case. For a bizdate change, updateBankInterest therefore runs again at the end
                // of the shared interest code.
                this.updateBankInterest(propName);
            }
                // 继续执行手续费及利息的计算
            case "poundage":
                // Reached directly for a poundage change and by fall-through from bizdate. It
                // checks the poundage, recomputes the collection result and continues into the
                // interest recalculation.
                this.verifyPoundage();
                this.calcCollection();
                // 继续执行利息的计算
            case "rate":// 利率
            // Shared recalculation for rate, interest basis, days, agreement rate and the
            // fall-through cases. For poundage the interest itself is left alone and only the
            // discount amount and bank interest are refreshed.
            case "interestday":// 计息基数
            case "dis_rate":
            case "dis_interestday":
            case "discount_days":// 天数
            case "agreerate":// 协议付息比例
                // The agreement rate must be above 0 and at most 100. Example: 0 and 100.5 are
                // rejected, while 0.01 and 100 are accepted. A rejected value is replaced by the
                // old one.
                if (propName.equalsIgnoreCase("agreerate")) {
                    BigDecimal agreerate = (BigDecimal) this.getModel().getDataEntity().getBigDecimal("agreerate");
                    if (BigDecimal.ZERO.compareTo(agreerate) >= 0
                            || BigDecimal.valueOf(100).compareTo(agreerate) < 0) {
                        this.getView()
                                .showTipNotification(
                                        ResManager.loadKDString("协议付息比例范围为大于0小于等于100", "CdmBizResource_77_1",
                                                "tmc-cdm-formplugin"),
                                        2000);
                        // The skip flag stops the restoring write from re-entering this branch.
                        skipPropChange = true;
                        this.getModel().setValue("agreerate", oldValue);
                        return;
                    }
                }

                // 手续费变化时不重算利息
                if (!propName.equalsIgnoreCase("poundage")) {
                    // With editable discount rows, interest is recalculated row by row. Otherwise
                    // one figure is computed for the whole bill.
                    if (iseditdiscountentry) {
                        calcEntryInterest();
                    } else {
                        this.calcDiscountInterest();
                    }
                }
                // The discount amount is recalculated after the interest, including for poundage,
                // where the interest was not recomputed.
                this.calcDiscAmt();
                this.updateBankInterest(propName);
                break;
            // Choosing a settlement bank account fills the receiving body with the account's bank.
            // This applies only to collect, discount and interest-paying bills.
            case "bankaccount": {
                DynamicObject bankAcct = (DynamicObject) propValue;
                // Every other trade type leaves the receiving body unchanged.
                if (!DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)
                        && !DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)
                        && !DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
                    break;
                }
                if (EmptyUtil.isNoEmpty(bankAcct)) {
                    // 需兼容需要带出收款银行的情况
                    boolean isSetRecBody = true;
                    boolean isDiscount = DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType);

                    // A discount bill created from a business application keeps the receiving body
                    // set on that application. The bank is taken from the account only if the
                    // source record has none.
                    String source = (String) this.getModel().getValue("source");
                    if ("bizapply".equals(source) && isDiscount) {
                        long sourceBillId = (long) this.getModel().getValue("sourcebillid");

                        // Finds the source discount application only when its receiving body is
                        // not 0. A found record means it already names one, so isSetRecBody turns
                        // false.
                        DynamicObject sourceDy = QueryServiceHelper.queryOne("cdm_discount_apply",
                                "id,creditlimited,recbody", new QFilter[] { new QFilter("id", "=", sourceBillId),
                                        new QFilter("recbody", "!=", 0L) });
                        if (null != sourceDy) {
                            isSetRecBody = false;
                        }
                    }
                    // A cleared account leaves the receiving body unchanged. Only a chosen account
                    // can overwrite it.
                    if (isSetRecBody) {
                        model.setValue("recbody", ((DynamicObject) bankAcct.getDynamicObject("bank")).getPkValue());
                    }
                }
                break;
            }
            // Choosing a payee fills the account, bank and counter-party name from the payee's
            // records. The source depends on the payee type: supplier or customer bank rows,
            // organisation accounts, or payer records.
            case "beendorsor":
                // 收款人
                if (!EmptyUtil.isEmpty(propValue)) {
                    // 当收款人发生变化时，重新关联其账号 自动一条
                    String payeeType = (String) draftTradeBill.getString("payeetypetext");
                    switch (payeeType) {
                        case "bd_supplier":
                        case "bd_customer":
                            // The full supplier or customer record is loaded, because the selected
                            // reference does not carry its bank rows.
                            DynamicObject beendorsor = (DynamicObject) TmcDataServiceHelper.loadSingle(
                                    ((DynamicObject) propValue).getPkValue(),
                                    ((DynamicObject) propValue).getDataEntityType().getName());
                            DynamicObjectCollection banks = beendorsor.getDynamicObjectCollection("entry_bank");
                            if (!EmptyUtil.isEmpty(banks)) {
                                // The first row marked default that has a bank sets the account
                                // and bank and ends the loop. Each row before it clears them, so
                                // with no such row the fields end up empty.
                                for (DynamicObject bank : banks) {
                                    if (bank.getBoolean("isdefault_bank") && bank.getDynamicObject("bank") != null) {
                                        model.setValue("bankacct", bank.getString("bankaccount"));
                                        model.setValue("bank",
                                                ((DynamicObject) bank.getDynamicObject("bank")).getPkValue());

                                        break;
                                    } else {
                                        model.setValue("bankacct", null);
                                        model.setValue("bank", null);
                                        model.setValue("bankcode", null);
                                    }
                                }
                            } else {
                                model.setValue("bankacct", null);
                                model.setValue("bank", null);
                                model.setValue("bankcode", null);
                            }
                            // The counter-party name is set from the payee name for supplier and
                            // customer payees.
                            this.setOppAccName(tradeType, ((DynamicObject) propValue).getString("name"));
                            break;
                        // For an organisation payee, the first of its accounts with normal bank
                        // status is used, together with that account's name. The opening bank
                        // comes from the account-maintenance bill bank if one exists, otherwise
                        // from the account's own bank.
                        case "bos_org":
                            DynamicObject beendorsors = (DynamicObject) propValue;
                            DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
                                    "bankaccountnumber,bank,acctname",
                                    new QFilter[] { new QFilter("company", "in", beendorsors.getPkValue())
                                            .and(BankAccountHelper.getNormalBankStatusFilter()) });
                            if (!EmptyUtil.isEmpty(bankAccts)) {
                                // Only the first matching account is used; further accounts of the
                                // organisation are ignored.
                                model.setValue("bankacct", bankAccts[0].getString("bankaccountnumber"));
                                model.setValue("oppaccname", bankAccts[0].getString("acctname"));
                                // 通过账户维护获取收款银行
                                QFilter accountNumberFilter = new QFilter("account.bankaccountnumber",
                                        "=",
                                        bankAccts[0].getString("bankaccountnumber"));
                                // Looks up account maintenance by account number. A record with a
                                // bill bank gives the bank, and its bill bank name fills bankcode
                                // even when no bill bank is set.
                                DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                        "id,bank,billbank,billbankname",
                                        new QFilter[] { accountNumberFilter });
                                if (!EmptyUtil.isEmpty(accountmaintenances)) {
                                    if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                                        model.setValue("bank",
                                                (((DynamicObject) accountmaintenances[0].getDynamicObject(
                                                        "billbank")).getDynamicObject("bebank")).getPkValue());
                                    }
                                    model.setValue("bankcode",
                                            accountmaintenances[0].getString("billbankname"));
                                    logger.info("TradeBillTplEdit tradeType == endorse,accountmaintenances not empty"
                                            + ",bebank is ："
                                            + (DynamicObject) accountmaintenances[0].getDynamicObject("billbank")
                                            + ",billbankname is :"
                                            + accountmaintenances[0].getString("billbankname"));
                                } else {
                                    // Fallback when no maintenance record exists: the bank comes
                                    // from the account's bank link, and only if that link is set.
                                    DynamicObject bank = bankAccts[0].getDynamicObject("bank");// 通过银行账号获取到
                                    if (null != bank && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                        model.setValue("bank", bank.getDynamicObject("bebank").getPkValue());
                                    }
                                }
                            } else {
                                model.setValue("bankacct", null);
                                model.setValue("bank", null);
                                model.setValue("bankcode", null);
                                model.setValue("oppaccname",
                                        ((DynamicObject) propValue).getString("name"));
                            }
                            break;
                        // For a user payee, enabled payer records are sorted with the default
                        // first. The first one gives the account and bank, and none clears them.
                        case "bos_user":
                            DynamicObject[] erPayers = TmcDataServiceHelper.load("er_payeer",
                                    "payeraccount," + "payerbank", new QFilter[] {
                                            new QFilter("payer.id", "=",
                                                    draftTradeBill.getDynamicObject("beendorsor").getPkValue()),
                                            PayerHelper.getEnablePayerFilter() }, "isdefault desc");
                            if (erPayers.length > 0) {
                                model.setValue("bankacct", erPayers[0].getString("payeraccount"));
                                model.setValue("bank",
                                        ((DynamicObject) erPayers[0].getDynamicObject("payerbank")).getPkValue());
                            } else {
                                model.setValue("bankacct", null);
                                model.setValue("bank", null);
                                model.setValue("bankcode", null);
                            }
                            break;
                        default:
                            break;
                    }
                    // The payee's name is always copied to the payee text, whatever the payee
                    // type.
                    model.setValue("beendorsortext", ((DynamicObject) propValue).getString("name"));
                } else {
                    // Clearing the payee clears the account and counter-party name. The bank is
                    // left in place here.
                    model.setValue("bankacct", null);
                    model.setValue("oppaccname", null);
                }
                break;
            // Choosing a pledgee fills the pledgee text, account, account name, opening bank and
            // its union number. Each pledgee type is resolved from its own source, and the pledgee
            // type must already be chosen.
            case "pledgeebase":
                // 质权人
                if (!EmptyUtil.isEmpty(propValue)) {
                    Object pledgeeType = this.getModel().getValue("pledgeetype");
                    // A pledgee chosen before its type aborts the event with a business exception,
                    // so none of the fields below are filled.
                    if (null == pledgeeType) {
                        throw new KDBizException(ResManager.loadKDString("请先选择质权人类型",
                                "TradeBillTplEdit_22", "tmc-cdm-formplugin"));
                    }
                    String pledgeName = ((DynamicObject) propValue).getString("name");
                    if (EmptyUtil.isNoEmpty(pledgeName)) {
                        model.setValue("pledgeetext", pledgeName);
                    }
                    // For supplier and customer pledgees, the first default bank row with a bank
                    // supplies the account, account name and opening bank. With no such row,
                    // setPledgeInfo handles the form instead.
                    if (pledgeeType.equals("bd_supplier") || pledgeeType.equals("bd_customer")) {
                        DynamicObject pledgee = (DynamicObject) TmcDataServiceHelper.loadSingle(
                                ((DynamicObject) propValue).getPkValue(),
                                ((DynamicObject) propValue).getDataEntityType().getName());
                        DynamicObjectCollection banks = pledgee.getDynamicObjectCollection("entry_bank");
                        if (!EmptyUtil.isEmpty(banks)) {
                            boolean hasDefault = false;
                            for (DynamicObject bank : banks) {
                                // Skip flags keep the pledgeeaccount and pledgeeopenbank branches
                                // from looking the bank up again. The opening bank's union number
                                // is set directly by queryBebankAndSetUnionNumber instead.
                                if (bank.getBoolean("isdefault_bank") && bank.getDynamicObject("bank") != null) {
                                    skipPropChange = true;
                                    model.setValue("pledgeeaccount", bank.getString("bankaccount"));
                                    model.setValue("beendorsortext", bank.getString("accountname"));
                                    skipPropChange = true;
                                    Object bankId = bank.getDynamicObject("bank").getPkValue();
                                    model.setValue("pledgeeopenbank", bankId);
                                    skipPropChange = true;
                                    this.queryBebankAndSetUnionNumber(bankId);
                                    hasDefault = true;
                                    break;
                                }
                            }
                            // Covers bank rows that exist but where none is both default and
                            // linked to a bank.
                            if (!hasDefault) {
                                this.setPledgeInfo(model);
                            }
                        } else {
                            this.setPledgeInfo(model);
                        }
                    } else if (pledgeeType.equals("bos_org")) {
                        // An organisation pledgee uses its first account with normal status. The
                        // opening bank is taken from the account-maintenance bill bank first and
                        // otherwise from the account's own bank.
                        DynamicObject beendorsors = (DynamicObject) propValue;
                        DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
                                "bankaccountnumber,bank,acctname",
                                new QFilter[] { new QFilter("company", "in", beendorsors.getPkValue())
                                        .and(BankAccountHelper.getNormalBankStatusFilter()) });
                        if (!EmptyUtil.isEmpty(bankAccts)) {
                            skipPropChange = true;
                            model.setValue("pledgeeaccount", bankAccts[0].getString("bankaccountnumber"));
                            model.setValue("beendorsortext", bankAccts[0].getString("acctname"));
                            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=",
                                    bankAccts[0].getString("bankaccountnumber"));
                            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                    "id,bank,billbank,billbankname",
                                    new QFilter[] { accountNumberFilter });
                            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                                if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                                    Object bebankId = (((DynamicObject) accountmaintenances[0]
                                            .getDynamicObject("billbank")).getDynamicObject("bebank"))
                                                    .getPkValue();
                                    model.setValue("pledgeeopenbank", bebankId);
                                    this.queryBebankAndSetUnionNumber(bebankId);
                                }
                                logger.info(
                                        "TradeBillSaveService tradeType == pledge,accountmaintenances not empty,bebank is ："
                                                + (DynamicObject) accountmaintenances[0].getDynamicObject("billbank")
                                                + ",billbankname is :"
                                                + accountmaintenances[0].getString("billbankname"));
                            } else {
                                DynamicObject bank = bankAccts[0].getDynamicObject("bank");// 通过银行账号获取到
                                if (null != bank && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                    skipPropChange = true;
                                    Object bebankId = bank.getDynamicObject("bebank").getPkValue();
                                    model.setValue("pledgeeopenbank", bebankId);
                                    skipPropChange = true;
                                    this.queryBebankAndSetUnionNumber(bebankId);
                                }
                            }
                        } else {
                            this.setPledgeInfo(model);
                        }
                    } else if (pledgeeType.equals("bos_user")) {
                        // A user pledgee takes the default enabled payer record. It is used only
                        // if that record has a bank, and otherwise setPledgeInfo runs.
                        DynamicObject[] erPayers = TmcDataServiceHelper.load("er_payeer",
                                "payeraccount,payerbank,payeraccountname",
                                new QFilter[] { new QFilter("payer.id", "=",
                                        draftTradeBill.getDynamicObject("pledgeebase").getPkValue()),
                                        PayerHelper.getEnablePayerFilter() },
                                "isdefault desc");
                        if (erPayers.length > 0 && null != erPayers[0].getDynamicObject("payerbank")) {
                            skipPropChange = true;
                            model.setValue("pledgeeaccount", erPayers[0].getString("payeraccount"));
                            model.setValue("beendorsortext", erPayers[0].getString("payeraccountname"));
                            skipPropChange = true;
                            Object payerbankId = erPayers[0].getDynamicObject("payerbank").getPkValue();
                            model.setValue("pledgeeopenbank", payerbankId);
                            skipPropChange = true;
                            this.queryBebankAndSetUnionNumber(payerbankId);
                        } else {
                            this.setPledgeInfo(model);
                        }
                    } else if (pledgeeType.equals("bd_finorginfo")) {
                        // A financial-institution pledgee has no account here. Only its opening
                        // bank and the bank's union number are copied, or both are cleared when
                        // the institution has no bank.
                        DynamicObject[] finOrgs = TmcDataServiceHelper.load("bd_finorginfo", "bebank",
                                new QFilter[] { new QFilter("id", "=",
                                        draftTradeBill.getDynamicObject("pledgeebase").getPkValue()) });
                        if (finOrgs.length > 0 && null != finOrgs[0].getDynamicObject("bebank")) {
                            skipPropChange = true;
                            model.setValue("pledgeeopenbank", finOrgs[0].getDynamicObject("bebank").getPkValue());
                            skipPropChange = true;
                            model.setValue("pledgeeopenbanknumber",
                                    finOrgs[0].getDynamicObject("bebank").getString("union_number"));
                        } else {
                            skipPropChange = true;
                            model.setValue("pledgeeopenbank", null);
                            skipPropChange = true;
                            model.setValue("pledgeeopenbanknumber", null);
                        }
                    }
                } else {
                    // Clearing the pledgee clears only its display text; account and bank fields
                    // are left in place.
                    model.setValue("pledgeetext", null);
                }
                break;
            // Changing the payee type field empties the account and payee text.
            case "payeetype":
                model.setValue("bankacct", null);
                model.setValue("beendorsortext", null);
                break;
            // Typing or choosing a payee account derives the receiving bank, and sometimes
            // bankcode, from the account number. How it is found depends on the payee type and,
            // for suppliers and customers, on whether the payee is an internal organisation.
            case "bankacct": {
                DynamicObject obj = (DynamicObject) draftTradeBill.getDynamicObject("beendorsor");
                // Without a payee or without an account number, the bank, bankcode and
                // counter-party name are cleared and nothing is looked up.
                if (EmptyUtil.isEmpty(obj) || EmptyUtil.isEmpty(propValue)) {
                    model.setValue("bank", null);
                    model.setValue("bankcode", null);
                    model.setValue("oppaccname", null);
                    break;
                }
                // payeeTypeText was read from the entity when the event began. A payee type
                // changed during this event is not seen here.
                if (payeeTypeText.equals("bd_supplier") || payeeTypeText.equals("bd_customer")) {
                    // A supplier or customer linked to an internal organisation is treated like an
                    // organisation account. Its bank comes from account maintenance, or from the
                    // bank-account master as a fallback.
                    DynamicObject internalOrg = BaseDataHelper.getInternalOrg(obj);
                    if (internalOrg != null) {
                        QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=",
                                propValue);
                        DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                "id,bank,billbank,billbankname",
                                new QFilter[] { accountNumberFilter });
                        if (!EmptyUtil.isEmpty(accountmaintenances)) {
                            if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                                model.setValue("bank", (((DynamicObject) accountmaintenances[0]
                                        .getDynamicObject("billbank")).getDynamicObject("bebank")).getPkValue());
                            }
                            model.setValue("bankcode",
                                    accountmaintenances[0].getString("billbankname"));
                            logger.info(
                                    "TradeBillTplEdit tradeType == endorse,accountmaintenances not empty" + ",bebank is ："
                                            + (DynamicObject) accountmaintenances[0].getDynamicObject("billbank")
                                            + ",billbankname is :"
                                            + accountmaintenances[0].getString("billbankname"));
                        } else {
                            // 通过银行账号获取收款银行
                            DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                                    "bank",
                                    new QFilter[] { new QFilter("bankaccountnumber", "=", propValue) });
                            if (EmptyUtil.isNoEmpty(bankAccount)) {
                                DynamicObject bank = (DynamicObject) bankAccount.getDynamicObject("bank");
                                if (EmptyUtil.isNoEmpty(bank)
                                        && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                    model.setValue("bank", bank.getDynamicObject("bebank").getPkValue());
                                } else {
                                    model.setValue("bank", null);
                                    model.setValue("bankcode", null);
                                }
                            }
                        }
                    } else {
                        // For an external supplier or customer, the bank is taken from the payee's
                        // own bank rows whose account text equals the entered number. If several
                        // rows match, the last one wins.
                        DynamicObject beendorsor = (DynamicObject) TmcDataServiceHelper.loadSingle(
                                obj.getPkValue(), obj.getDataEntityType().getName());
                        DynamicObjectCollection banks = beendorsor.getDynamicObjectCollection("entry_bank");
                        // The lookup runs only while the shared static flag is false, and the flag
                        // is always reset to false afterwards.
                        if (!TradeBillTplEdit.isSetbank) {
                            banks.stream()
                                    .filter(v -> v != null
                                            && v.getString("bankaccount").equals(propValue.toString()))
                                    .forEach(o -> model.setValue("bank",
                                            o.getDynamicObject("bank") == null ? null
                                                    : ((DynamicObject) o.getDynamicObject("bank"))
                                                            .getPkValue()));
                        }
                        TradeBillTplEdit.isSetbank = false;
                    }
                } else if (payeeTypeText.equals("bos_org")) {
                    // Same lookup as the internal supplier case. The bank-account fallback here
                    // also requires normal bank status.
                    QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=",
                            propValue);
                    DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                            "id,bank,billbank,billbankname",
                            new QFilter[] { accountNumberFilter });
                    if (!EmptyUtil.isEmpty(accountmaintenances)) {
                        if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                            model.setValue("bank", (((DynamicObject) accountmaintenances[0]
                                    .getDynamicObject("billbank")).getDynamicObject("bebank")).getPkValue());
                        }
                        model.setValue("bankcode", accountmaintenances[0].getString("billbankname"));
                        logger.info(
                                "TradeBillTplEdit tradeType == endorse,accountmaintenances not empty" + ",bebank is ："
                                        + (DynamicObject) accountmaintenances[0].getDynamicObject("billbank")
                                        + ",billbankname is :"
                                        + accountmaintenances[0].getString("billbankname"));
                    } else {
                        // 通过银行账号获取收款银行
                        DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks", "bank",
                                new QFilter[] { new QFilter("bankaccountnumber", "=", propValue)
                                        .and(BankAccountHelper.getNormalBankStatusFilter()) });
                        if (EmptyUtil.isNoEmpty(bankAccount)) {
                            DynamicObject bank = (DynamicObject) bankAccount.getDynamicObject("bank");
                            if (EmptyUtil.isNoEmpty(bank)
                                    && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                model.setValue("bank", bank.getDynamicObject("bebank").getPkValue());
                            } else {
                                model.setValue("bank", null);
                                model.setValue("bankcode", null);
                            }
                        }
                    }

                } else if (payeeTypeText.equals("bos_user")) {
                    // For a user payee, the bank comes from the enabled payer record of this payee
                    // with the same account. If no record matches, the bank is cleared.
                    DynamicObject erPayeer = TmcDataServiceHelper.loadSingle("er_payeer", "payerbank",
                            new QFilter[] { new QFilter("payeraccount", "=", propValue),
                                    new QFilter("payer.id", "=",
                                            draftTradeBill.getDynamicObject("beendorsor").getPkValue()),
                                    PayerHelper.getEnablePayerFilter() });
                    model.setValue("bank", erPayeer == null ? null
                            : ((DynamicObject) erPayeer.getDynamicObject("payerbank")).getPkValue());
                }
                // After the bank is settled, the counter-party name is set for the current trade
                // type, including when bankacct was cleared earlier in this event.
                this.setOppAccName(tradeType);
                break;
            }
            // For an endorsement to a payee of the OTHER type, the counter-party name mirrors the
            // payee text, and clearing the text clears it too.
            case "beendorsortext":
                if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
                    if (PayeeTypeEnum.OTHER.getValue().equals(payeeTypeText)) {
                        // 其他类型收款人：对方户名同步收款人名称
                        if (EmptyUtil.isNoEmpty(propValue)) {
                            model.setValue("oppaccname", propValue.toString());
                        } else {
                            model.setValue("oppaccname", null);
                        }
                    }
                }
                break;
            // Entering a pledgee account derives the opening bank and its number, and usually the
            // account holder name, from the account number. A cleared account clears the bank
            // data.
            case "pledgeeaccount":
                if (EmptyUtil.isEmpty(propValue)) {
                    fillBankDataWhenAccountChange(null, null);
                } else {
                    DynamicObject pledgeer = (DynamicObject) draftTradeBill.getDynamicObject("pledgeebase");
                    String pledgeType = (String) draftTradeBill.getString("pledgeetype");
                    if (!EmptyUtil.isEmpty(pledgeer)) {
                        if (pledgeType.equals("bd_supplier") || pledgeType.equals("bd_customer")) {
                            // An internal supplier or customer is looked up in the bank-account
                            // master by number. The account name is set, and the opening bank
                            // comes from the bank's bebank link.
                            DynamicObject internalOrg = BaseDataHelper.getInternalOrg(pledgeer);
                            if (internalOrg != null) {
                                DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                                        "bank,acctname",
                                        new QFilter[] { new QFilter("bankaccountnumber", "=", propValue) });
                                if (EmptyUtil.isNoEmpty(bankAccount)) {
                                    DynamicObject bank = (DynamicObject) bankAccount.getDynamicObject("bank");
                                    model.setValue("beendorsortext", bankAccount.getString("acctname"));
                                    if (EmptyUtil.isNoEmpty(bank)
                                            && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                        Object pkValue = bank.getDynamicObject("bebank").getPkValue();
                                        String bankNum = bank.getDynamicObject("bebank")
                                                .getString("number");
                                        this.fillBankDataWhenAccountChange(pkValue, bankNum);
                                    } else {
                                        this.fillBankDataWhenAccountChange(null, null);
                                    }
                                }
                            } else {
                                // An external supplier or customer is matched against its own bank
                                // rows. The first row with the same account fills the bank and
                                // account name and returns from the handler.
                                DynamicObject pledgeData = (DynamicObject) TmcDataServiceHelper.loadSingle(
                                        pledgeer.getPkValue(), pledgeer.getDataEntityType().getName());
                                DynamicObjectCollection banks = pledgeData.getDynamicObjectCollection("entry_bank");

                                // Rows before the match clear the bank data. If nothing matches,
                                // every row clears it and the fields end up empty.
                                for (DynamicObject bank : banks) {
                                    if (bank.getString("bankaccount").equals(propValue.toString())) {
                                        Object bankObj = bank.getDynamicObject("bank").getPkValue();
                                        String bankNum = bank.getDynamicObject("bank").getString("number");
                                        this.fillBankDataWhenAccountChange(bankObj, bankNum);
                                        model.setValue("beendorsortext", bank.getString("accountname"));
                                        return;
                                    } else {
                                        this.fillBankDataWhenAccountChange(null, null);
                                    }
                                }

                            }
                        } else if (pledgeType.equals("bos_org")) {
                            // An organisation pledgee is resolved through account maintenance
                            // first. That supplies the account name and bill bank, and the
                            // bank-account master with normal status is the fallback.
                            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=",
                                    propValue);
                            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                    "id,bank,billbank,billbankname",
                                    new QFilter[] { accountNumberFilter });
                            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                                model.setValue("beendorsortext",
                                        ((DynamicObject) accountmaintenances[0]
                                                .getDynamicObject("account")).getString("acctname"));
                                if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                                    Object bebankId = (((DynamicObject) accountmaintenances[0]
                                            .getDynamicObject("billbank")).getDynamicObject("bebank"))
                                                    .getPkValue();
                                    model.setValue("pledgeeopenbank", bebankId);
                                    this.queryBebankAndSetUnionNumber(bebankId);
                                }
                                logger.info(
                                        "TradeBillTplEdit tradeType == pledge,accountmaintenances not empty,bebank is ："
                                                + (DynamicObject) accountmaintenances[0].getDynamicObject("billbank")
                                                + ",billbankname is :"
                                                + accountmaintenances[0].getString("billbankname"));
                            } else {
                                // 通过银行账号获取收款银行
                                DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                                        "bank,acctname",
                                        new QFilter[] {
                                                new QFilter("bankaccountnumber", "=", propValue)
                                                        .and(BankAccountHelper.getNormalBankStatusFilter()) });
                                if (EmptyUtil.isNoEmpty(bankAccount)) {
                                    model.setValue("beendorsortext", bankAccount.getString("acctname"));
                                    DynamicObject bank = (DynamicObject) bankAccount.getDynamicObject("bank");
                                    if (EmptyUtil.isNoEmpty(bank) && EmptyUtil
                                            .isNoEmpty(bank.getDynamicObject("bebank"))) {
                                        Object pkValue = bank.getDynamicObject("bebank").getPkValue();
                                        String bankNum = bank.getDynamicObject("bebank").getString("number");
                                        this.fillBankDataWhenAccountChange(pkValue, bankNum);
                                    } else {
                                        this.fillBankDataWhenAccountChange(null, null);
                                    }
                                }
                            }
                        } else if (pledgeType.equals("bos_user")) {
                            // A user pledgee's bank and account name come from its payer record
                            // with this account. No match leaves the fields unchanged.
                            DynamicObject erPayeer = TmcDataServiceHelper.loadSingle("er_payeer",
                                    "payerbank,payeraccountname",
                                    new QFilter[] { new QFilter("payeraccount", "=", propValue),
                                            new QFilter("payer.id", "=", pledgeer.getPkValue()) });
                            if (EmptyUtil.isNoEmpty(erPayeer)) {
                                Object pkvalue = erPayeer.getDynamicObject("payerbank").getPkValue();
                                String bankNum = erPayeer.getDynamicObject("payerbank")
                                        .getString("number");
                                this.fillBankDataWhenAccountChange(pkvalue, bankNum);
                                model.setValue("beendorsortext", erPayeer.getString("payeraccountname"));
                            }
                        } else {
                            this.fillBankDataWhenAccountChange(null, null);
                        }
                    } else {
                        this.fillBankDataWhenAccountChange(null, null);
                    }
                }
                break;
            // Keeps the currency and bank account compatible. When both are set and the account
            // lists currencies, an account that does not hold the chosen currency is cleared with
            // the receiving body.
            case "currency": {
                Object bankAcc = this.getModel().getValue("bankaccount");
                // 币别非空时，校验币别在当前银行下的银行账号中
                if (null != bankAcc && null != propValue) {
                    DynamicObjectCollection currencyColl = ((DynamicObject) bankAcc).getDynamicObjectCollection("currency");
                    // 若银行账号有币别数据，则判断模板的币别在银行账号中是否包含，不包含清空银行账号和收款银行
                    if (EmptyUtil.isNoEmpty(currencyColl)) {
                        DynamicObject currencyDy = (DynamicObject) this.getModel().getValue("currency");
                        long currencyId = currencyDy.getLong("id");
                        // Example: an account listing currencies A and B stays when A is chosen,
                        // and is cleared together with recbody when C is chosen. An account
                        // listing no currencies is always cleared.
                        Set<Long> currencySet = currencyColl.stream()
                                .map(item -> ((DynamicObject) item.getDynamicObject("fbasedataid")).getLong("id"))
                                .collect(Collectors.toSet());
                        if (!currencySet.contains(currencyId)) {
                            model.setValue("bankaccount", null);
                            model.setValue("recbody", null);
                        }
                    } else {
                        model.setValue("bankaccount", null);
                        model.setValue("recbody", null);
                    }
                }
                break;
            }
            // For discount and collect bills only, adds a picker listener that limits bank
            // accounts to the selected company. Unlike the tradetype branch, it adds no
            // account-status condition.
            case "company": {
                if (!StringUtils.equals((String) this.getModel().getValue("tradetype"),
                        DraftTradeTypeEnum.DISCOUNT.getValue())
                        && !StringUtils.equals((String) this.getModel().getValue("tradetype"),
                                DraftTradeTypeEnum.COLLECT.getValue())) {
                    break;
                }
                // 按公司过滤银行账号
                BasedataEdit payeeAcctBankF7 = (BasedataEdit) getControl("bankaccount");
                // The company is read when the picker opens. With no company, the filter list is
                // empty and all accounts are offered.
                payeeAcctBankF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    DynamicObject payee = (DynamicObject) this.getModel().getValue("company");
                    List<QFilter> accountFilter = new ArrayList<>();
                    if (payee != null) {
                        QFilter tempQ = new QFilter("company", "in", payee.getLong("id"));
                        accountFilter.add(tempQ);
                    }
                    showParameter.getListFilterParameter().setQFilters(accountFilter);
                });
                break;
            }
            // The deposit checkbox decides whether the deposit account and amount are required;
            // the new value is unboxed directly as a boolean.
            case "deposit": {
                BasedataEdit depositAccount = (BasedataEdit) this.getControl("depositaccount");
                depositAccount.setMustInput((boolean) propValue);
                AmountEdit amountEdit = (AmountEdit) this.getControl("depositamount");
                amountEdit.setMustInput((boolean) propValue);
                break;
            }
            // A changed discount interest refreshes the discount amount. Under payment by
            // agreement it also refreshes the agreed interest amount.
            case "discount_interest":
                // 贴现利息改变
                calcDiscAmt();
                if(ispaybyagree){
                    //协议付息金额
                    calcAllInterestMount();
                }
                break;
            // Copies the opening bank's union number; a cleared bank leaves the old number in
            // place.
            case "pledgeeopenbank":
                if (!EmptyUtil.isEmpty(propValue)) {
                    String number = ((DynamicObject) propValue).getString("union_number");
                    getModel().setValue("pledgeeopenbanknumber", number);
                }
                break;
            // Editing the amount of the last sub-bill package moves units between the first
            // package and the last one. The last package's end flag, range, count and amount are
            // recomputed, along with the first row and the split amount for equal splits.
            case "e_subbillamount": {
                // 通过改变子票包金额 调整子票包区间、张数及拆票金额
                BigDecimal oldPropValue = new BigDecimal(valSet[0].getOldValue().toString());
                AbstractFormDataModel dateModel = (AbstractFormDataModel) getModel();
                DynamicObjectCollection subEntrys = (DynamicObjectCollection) dateModel.getValue("subentrys");
                // The unit size is the standard bill amount of the first package's draft, and all
                // changes are counted in multiples of it.
                BigDecimal subbillStandarAmount_N = ((DynamicObject) subEntrys.get(0))
                        .getDynamicObject("e_draftbill").getBigDecimal("standardbillamount");
                BigDecimal subbillFirstAmount = ((DynamicObject) subEntrys.get(0))
                        .getBigDecimal("e_subbillamount").setScale(2, RoundingMode.DOWN);
                // Upper bound of the edit: the first package's amount plus the old amount, minus
                // one unit. Example: unit 0.01, first package 100.00, old value 20.00 gives
                // 119.99.
                BigDecimal rangeAmount = subbillFirstAmount.add(oldPropValue)
                        .subtract(subbillStandarAmount_N).setScale(2, RoundingMode.DOWN);
                // 金额范围在： 0.01 - 可调整值
                if (!EmptyUtil.isEmpty(propValue)) {
                    BigDecimal newPropValue = new BigDecimal(propValue.toString()).setScale(2, RoundingMode.DOWN);
                    long subbillFirstEndFlag = ((DynamicObject) subEntrys.get(0)).getLong("e_subbillendflag");
                    // Units moved by the edit. Example: unit 0.01, old 20.00, new 30.00 gives
                    // 1000, so the last row's end flag grows by 1000.
                    long changeNum = newPropValue.subtract(oldPropValue).divide(subbillStandarAmount_N).longValue();

                    int size = subEntrys.size();
                    // All writes in this branch target the last sub-entry row, whichever row fired
                    // the event.
                    int endLineSize = size - 1;
                    // 重新计算最后一行结束标识
                    long e_subbillendflag_N = ((DynamicObject) (subEntrys.get(endLineSize)))
                            .getLong("e_subbillendflag")
                            + changeNum;
                    // 最后一行开始标识
                    long e_subbillStartflag_N = ((DynamicObject) (subEntrys.get(endLineSize)))
                            .getLong("e_subbillstartflag");

                    // Set before the checks. In an error branch the flag stays set for the next
                    // event. When the checks pass, it is consumed by the e_subbillendflag write
                    // below.
                    skipPropChange = true;
                    // Values below one unit or above the computed range put the old amount back on
                    // the last row and show the allowed range.
                    if (newPropValue.compareTo(subbillStandarAmount_N) < 0 || newPropValue.compareTo(rangeAmount) > 0) {
                        getModel().setValue("e_subbillamount", oldPropValue, endLineSize);
                        this.getView()
                                .showErrorNotification(
                                        String.format(
                                                ResManager.loadKDString("子票包金额修改范围在 0.01 ~ %s之间。",
                                                        "TradeBillTplEdit_29", "tmc-cdm-formplugin"),
                                                rangeAmount));
                        break;
                    } else if (e_subbillendflag_N < e_subbillStartflag_N) {
                        // The new end flag would fall below the last row's start flag, for example
                        // start 3001 with the end moving to 2999. The edit is rejected with a
                        // message and the amount is not restored.
                        this.getView().showErrorNotification(ResManager.loadKDString("修改后结束标识小于开始标识，请重新修改数据",
                                "TradeBillTplEdit_30", "tmc-cdm-formplugin"));
                        break;
                    } else if (e_subbillendflag_N > subbillFirstEndFlag) {
                        // The new end flag may not pass the first package's end flag.
                        this.getView().showErrorNotification(ResManager.loadKDString("修改后结束标识大于开始标识，请重新修改数据",
                                "TradeBillTplEdit_31", "tmc-cdm-formplugin"));
                        break;
                    }

                    // 重置结束标识
                    getModel().setValue("e_subbillendflag", e_subbillendflag_N, endLineSize);
                    String e_subbillRange = e_subbillStartflag_N + "-" + e_subbillendflag_N;
                    // 子票区间
                    getModel().setValue("e_subbillsrange", e_subbillRange, endLineSize);
                    // Package count is the new amount in whole units; example: 30.00 with unit
                    // 0.01 gives 3000.
                    long newBillNum = newPropValue.divide(subbillStandarAmount_N).longValue();
                    // 子票包张数
                    getModel().setValue("e_subbillquantity", newBillNum, endLineSize);
                    // A - B = C 中间C交换值 对第一行子票包进行相关金额、张数的处理
                    this.reCalcSubFirstLineData(subEntrys, changeNum);
                    // 子票包金额
                    BigDecimal newE_SubBillAmount = new BigDecimal(newBillNum).multiply(subbillStandarAmount_N);
                    // The amount is rewritten as count times unit, so a value that is not an exact
                    // multiple becomes one; the reCalcSubFirstLineData call above has already
                    // adjusted the first row by the same changeNum.
                    getModel().setValue("e_subbillamount", newE_SubBillAmount, endLineSize);
                    // Rows are sorted by Seq so that index 0 is the original piece again before it
                    // is subtracted for equal splits.
                    Collections.sort(subEntrys, new Comparator<DynamicObject>() {
                        @Override
                        public int compare(DynamicObject arg0, DynamicObject arg1) {
                            Integer seq1 = arg0.getInt("Seq");
                            Integer seq2 = arg1.getInt("Seq");
                            return seq1.compareTo(seq2);
                        }
                    });
                    // 重新汇总子票包金额
                    BigDecimal totalTansAmount = subEntrys.stream().map(d -> d.getBigDecimal("e_subbillamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    boolean isequalsplit = (boolean) getModel().getValue("isequalsplit");
                    // With equal split, the first row (the original piece) does not count towards
                    // the split amount. The sum of the other packages is written to the first
                    // entry row's billamt.
                    if (isequalsplit) {
                        // 若选择了平拆，原片不参与拆/合票 ，此时不加上原片（第一片）金额
                        totalTansAmount = totalTansAmount.subtract(((DynamicObject) subEntrys.get(0)).getBigDecimal("e_subbillamount"));
                        getModel().setValue("billamt", totalTansAmount,0); // 拆票金额
                    }
                } else {
                    // A cleared amount restores the old value on the last row and shows the
                    // allowed range.
                    int size = subEntrys.size();
                    int endLineSize = size - 1;
                    skipPropChange = true;
                    getModel().setValue("e_subbillamount", oldPropValue, endLineSize);
                    this.getView()
                            .showErrorNotification(
                                    String.format(
                                            ResManager.loadKDString("子票包金额修改范围在 0.01 ~ %s之间。",
                                                    "TradeBillTplEdit_29", "tmc-cdm-formplugin"),
                                            rangeAmount));
                }
                break;
            }
            // Row-level days or amount edits matter only when discount rows are editable. The
            // row's interest is recalculated, followed by bank interest and the discount amount.
            case "dis_days":
            case "dis_subamount":
                if (iseditdiscountentry) {
                    calcEntryInterestBySelf(rowIndex);
                    updateBankInterest(propName);
                    calcDiscAmt();
                }
                break;
            // A typed row interest updates the bill-level interest and discount amount; a cleared
            // one does nothing.
            case "dis_interest":
                if (null != propValue) {
                    this.calcBillInterest();
                    this.calcDiscAmt();
                }
                break;
            // Switches between per-row discount details and a single whole-bill calculation, and
            // then refreshes the visibility of the pay-interest fields.
            case "iseditdiscountentry":
                // Accepts the character '1', as written by the tradetype branch, or a boolean
                // true. Any other value takes the whole-bill path.
                if ("1".equalsIgnoreCase(propValue.toString()) || "true".equalsIgnoreCase(propValue.toString())) {
                    // 编辑贴现明细时
                    DynamicObjectCollection entrysBIll = (DynamicObjectCollection) getModel().getValue("entrys");
                    String tradetypeStr = getModel().getDataEntity().getString("tradetype");
                    if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradetypeStr)) {
                        // 贴现
                        getModel().setValue("rate", 0);
                        getModel().setValue("interestday",null);
                    }
                    getModel().setValue("discount_days",0);
                    fillDisBillDataByEntry(entrysBIll, false);
                    calcEntryInterest();
                } else {
                    // 不编辑贴现明细时，按整单重新计算贴现天数及利息
                    Integer discountDay = TradeBillWorkcalendarHelper.getDiscountDayScountentryOff(getModel(), null);
                    getModel().setValue("discount_days", discountDay);
                    getModel().deleteEntryData("discountentry");
                    calcDiscountInterest();
                    calcDiscAmt();
                    calcCollection();
                }
                // Runs on both paths after the values are settled.
                setVisiableOfPayInterest();
                break;
            // Handling of the deposit-deduction field is delegated to depositDeductChgEvt with its
            // new value.
            case "depositdeduct":
                this.depositDeductChgEvt(propValue);
                break;
            // Passes the new deduction amount, the old value and the row, so dpdeductAmountChgEvt
            // can work on the edited deposit row.
            case "dpdeductamount":
                this.dpdeductAmountChgEvt((BigDecimal) propValue, oldValue, rowIndex);
                break;
            // Clearing the credit-limit field also clears the credit currency and credit amount;
            // setting it changes nothing here.
            case "creditlimited":
                // 清空信用证
                if(propValue==null){
                    getModel().setValue("creditcurrency", null);
                    getModel().setValue("amountofcredit", null);
                }
                break;
            // Deduction type 1 computes the deducted interest of every deposit row. If that
            // throws, the message is shown and the old type is put back. Type 2 zeroes the row
            // amounts for manual entry.
            case "deducttype":
                if ("1".equalsIgnoreCase((String) propValue)) {
                    try {
                        this.calcDeInterestAmountAllEntry();
                    } catch (Exception e1) {
                        this.getView().showErrorNotification(e1.getMessage());
                        getModel().setValue("deducttype", oldValue);
                    }
                } else if ("2".equalsIgnoreCase((String) propValue)) {
                    // 抵扣金额重新由用户输入
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("depositentry");
                    if (EmptyUtil.isNoEmpty(entryEntity)) {
                        for (int i = 0; i < entryEntity.size(); i++) {
                            skipPropChange = true;
                            getModel().setValue("dinterestamount", 0, i);
                        }
                    }
                }
                // Runs for every deduction type, including after a failed type-1 calculation.
                this.calcDepositData();
                break;
            // The interest-payer type may not be emptied. A null value is reported and replaced by
            // the old one, and any real change clears the payer and its bank data.
            case "agreepayertype":
                // 协议付息人类型
                if(propValue == null){
                    getView().showErrorNotification(ResManager.loadKDString("协议付息人类型不能为空!",
                            "TradeBillTplEdit_33_2", "tmc-cdm-formplugin"));
                    skipPropChange = true;
                    model.setValue("agreepayertype", oldValue);
                    break;
                }
                // 判断该字段影响的字段显隐
                setVisiableOfPayInterest();
                // Each clear is skipped, so the payer and account handlers do not look up banks
                // for empty values.
                skipPropChange = true;
                getModel().setValue("payinteropenbank",null);
                skipPropChange = true;
                getModel().setValue("payinterbankaccount",null);
                skipPropChange = true;
                getModel().setValue("payerofinterest",null);
                skipPropChange = true;
                getModel().setValue("payerofinterestname",null);
                break;
            // The skip flag set here is consumed by the next property event. Without agreement
            // that is the alldiscountinterest write, which takes the plain discount interest. With
            // agreement, calcAllInterestMount recomputes the total.
            case "payinterestamount":
                skipPropChange = true;
                if (!ispaybyagree){
                    BigDecimal discount_interest = getModel().getDataEntity().getBigDecimal("discount_interest");
                    getModel().setValue("alldiscountinterest",discount_interest);
                }else{
                    calcAllInterestMount();
                }
                break;
            // Turning agreement off resets the agreed rate to 100 and zeroes the agreed and
            // bank-borne amounts. Turning it on zeroes the self-paid interest. Either way it
            // clears the matching column on each discount row and recomputes interest.
            case "ispaybyagree": {
                boolean isAgree = (boolean) getModel().getDataEntity().getBoolean("ispaybyagree");
                if(!isAgree){
                    //协议付息比例
                    skipPropChange = true;
                    getModel().setValue("agreerate",100);
                    //协议付息金额
                    getModel().setValue("payinterestamount",0);
                    //经办银行承担金额
                    getModel().setValue("payinteramount_bank",0);
                }else{
                    //自付贴现利息
                    getModel().setValue("owndiscountinterest",0);
                }

                // Row values are cleared one by one through setValue, and each write fires its own
                // event.
                DynamicObjectCollection discountentrys = (DynamicObjectCollection)getModel().getValue("discountentry");
                for (int i = 0; i < discountentrys.size(); i++) {
                    if(!isAgree) {
                        //经办银行承担金额
                        getModel().setValue("dis_payinterest_bank", 0,i);
                    }else{
                        //自付贴现利息
                        getModel().setValue("dis_owninterest_bank", 0,i);
                    }
                }

                // Visibility is refreshed before the recalculation, which then follows the
                // editable-rows flag read when the event began.
                setVisiableOfPayInterest();
                if (iseditdiscountentry){
                    calcEntryInterest();
                }else{
                    calcDiscountInterest();
                }
                break;
            }
            // Choosing an interest payer fills its payment account and opening bank according to
            // the payer type, and always copies its name. A payer chosen before the payer type
            // only shows an error.
            case "payerofinterest":
                if (!EmptyUtil.isEmpty(propValue)) {
                    Object agreepayertype = this.getModel().getValue("agreepayertype");
                    if (null == agreepayertype) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请先选择协议付息人类型",
                                "TradeBillTplEdit_22_1", "tmc-cdm-formplugin"));
                        return;
                    }
                    // For a supplier or customer payer, the first default bank row that has a bank
                    // is used; otherwise both account and bank are cleared.
                    if (agreepayertype.equals("bd_supplier") || agreepayertype.equals("bd_customer")) {
                        DynamicObject beendorsor = (DynamicObject) TmcDataServiceHelper.loadSingle(
                                ((DynamicObject) propValue).getPkValue(),
                                ((DynamicObject) propValue).getDataEntityType().getName());
                        DynamicObjectCollection banks = beendorsor.getDynamicObjectCollection("entry_bank");
                        if (!EmptyUtil.isEmpty(banks)) {
                            boolean hasDefault = false;
                            for (DynamicObject bank : banks) {
                                if (bank.getBoolean("isdefault_bank") && bank.getDynamicObject("bank") != null) {
                                    skipPropChange = true;
                                    model.setValue("payinterbankaccount", bank.getString("bankaccount"));
                                    skipPropChange = true;
                                    model.setValue("payinteropenbank",
                                            ((DynamicObject) bank.getDynamicObject("bank")).getPkValue());
                                    hasDefault = true;
                                    break;
                                }
                            }
                            if (!hasDefault) {
                                skipPropChange = true;
                                model.setValue("payinterbankaccount", null);
                                skipPropChange = true;
                                model.setValue("payinteropenbank", null);
                            }
                        } else {
                            skipPropChange = true;
                            model.setValue("payinterbankaccount", null);
                            skipPropChange = true;
                            model.setValue("payinteropenbank", null);
                        }

                    } else if (agreepayertype.equals("bos_org")) {
                        // For an organisation payer, its first account is used. The bank comes
                        // from the account-maintenance bill bank, or else from the account's bank
                        // link.
                        DynamicObject beendorsors = (DynamicObject) propValue;
                        DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
                                "bankaccountnumber,bank",
                                new QFilter[] { new QFilter("company", "in", beendorsors.getPkValue()) });
                        if (!EmptyUtil.isEmpty(bankAccts)) {
                            skipPropChange = true;
                            model.setValue("payinterbankaccount", bankAccts[0].getString("bankaccountnumber"));
                            // 通过账户维护获取开户银行
                            QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=",
                                    bankAccts[0].getString("bankaccountnumber"));
                            DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                    "id,bank,billbank,billbankname",
                                    new QFilter[] { accountNumberFilter });
                            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                                DynamicObject billbank = accountmaintenances[0].getDynamicObject("billbank");
                                if (EmptyUtil.isNoEmpty(billbank)) {
                                    model.setValue("payinteropenbank",
                                            (billbank.getDynamicObject("bebank")).getPkValue());
                                    logger.info(
                                            "TradeBillTplEdit tradeType == discount,accountmaintenances not empty");
                                } else {
                                    model.setValue("payinteropenbank", null);
                                }
                            } else {
                                DynamicObject bank = bankAccts[0].getDynamicObject("bank");// 通过银行账号获取到
                                if (null != bank && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                    skipPropChange = true;
                                    model.setValue("payinteropenbank", bank.getDynamicObject("bebank").getPkValue());
                                }
                            }
                        } else {
                            skipPropChange = true;
                            model.setValue("payinterbankaccount", null);
                            skipPropChange = true;
                            model.setValue("payinteropenbank", null);
                        }

                    } else if (agreepayertype.equals("bos_user")) {
                        // For a user payer, the default enabled payer record is used if it has a
                        // bank; otherwise account and bank are cleared.
                        DynamicObject[] erPayers = TmcDataServiceHelper.load("er_payeer", "payeraccount,payerbank",
                                new QFilter[] { new QFilter("payer.id", "=",
                                        draftTradeBill.getDynamicObject("payerofinterest").getPkValue()),
                                        PayerHelper.getEnablePayerFilter() },
                                "isdefault desc");
                        if (erPayers.length > 0 && null != erPayers[0].getDynamicObject("payerbank")) {
                            skipPropChange = true;
                            model.setValue("payinterbankaccount", erPayers[0].getString("payeraccount"));
                            skipPropChange = true;
                            model.setValue("payinteropenbank",
                                    ((DynamicObject) erPayers[0].getDynamicObject("payerbank")).getPkValue());
                        } else {
                            skipPropChange = true;
                            model.setValue("payinterbankaccount", null);
                            skipPropChange = true;
                            model.setValue("payinteropenbank", null);
                        }
                    }

                    // The name is read back from the entity after the bank lookups; this runs for
                    // every payer type.
                    DynamicObject payerofinterest = getModel().getDataEntity().getDynamicObject("payerofinterest");
                    getModel().setValue("payerofinterestname",payerofinterest.getString("name"));
                }else{
                    getModel().setValue("payerofinterestname",null);
                }
                break;
            // A typed payment account derives the interest opening bank. The lookup follows the
            // same rules as the payee bankacct branch, applied to the interest payer and payer
            // type; an empty account changes nothing.
            case "payinterbankaccount": {
                if (EmptyUtil.isEmpty(propValue)) {
                    break;
                }

                DynamicObject payerinterest = (DynamicObject) draftTradeBill.getDynamicObject("payerofinterest");
                String agreepayertype = (String) draftTradeBill.getString("agreepayertype");
                // Without an interest payer, the opening bank is cleared and the payer type is not
                // looked at.
                if (EmptyUtil.isEmpty(payerinterest)) {
                    model.setValue("payinteropenbank", null);
                } else if (agreepayertype.equals("bd_supplier") || agreepayertype.equals("bd_customer")) {
                    DynamicObject internalOrg = BaseDataHelper.getInternalOrg(payerinterest);
                    // An internal supplier or customer is resolved through account maintenance,
                    // then through the bank-account master.
                    if (internalOrg != null) {
                        // 付息人为内部机构
                        QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", propValue);
                        DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                "id,bank,billbank,billbankname",
                                new QFilter[] { accountNumberFilter });
                        if (!EmptyUtil.isEmpty(accountmaintenances)) {
                            DynamicObject billbank = accountmaintenances[0].getDynamicObject("billbank");
                            if (EmptyUtil.isNoEmpty(billbank)) {
                                model.setValue("payinteropenbank", (billbank.getDynamicObject("bebank")).getPkValue());
                                logger.info(
                                        "TradeBillTplEdit tradeType == discount,accountmaintenances not empty");
                            } else {
                                model.setValue("payinteropenbank", null);
                            }
                        } else {
                            // 通过银行账号获取开户银行
                            DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                                    "bank", new QFilter[] {
                                            new QFilter("bankaccountnumber", "=", propValue) });
                            if (EmptyUtil.isNoEmpty(bankAccount)) {
                                DynamicObject bank = (DynamicObject) bankAccount.getDynamicObject("bank");
                                if (EmptyUtil.isNoEmpty(bank)
                                        && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                    model.setValue("payinteropenbank", bank.getDynamicObject("bebank").getPkValue());
                                } else {
                                    model.setValue("payinteropenbank", null);
                                }
                            }
                        }
                    } else {
                        // An external supplier or customer takes the bank of its own bank row with
                        // the same account, and the last matching row wins.
                        DynamicObject beendorsor = (DynamicObject) TmcDataServiceHelper.loadSingle(
                                payerinterest.getPkValue(), payerinterest.getDataEntityType().getName());
                        DynamicObjectCollection banks = beendorsor.getDynamicObjectCollection("entry_bank");
                        banks.stream()
                                .filter(v -> v != null && v.getString("bankaccount").equals(propValue.toString()))
                                .forEach(o -> model.setValue("payinteropenbank",
                                        o.getDynamicObject("bank") == null ? null
                                                : ((DynamicObject) o.getDynamicObject("bank"))
                                                    .getPkValue()));
                    }
                } else if (agreepayertype.equals("bos_org")) {
                    // An organisation payer uses account maintenance first, then the bank-account
                    // master without a status condition.
                    QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=", propValue);
                    DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                            "id,bank,billbank,billbankname",
                            new QFilter[] { accountNumberFilter });
                    if (!EmptyUtil.isEmpty(accountmaintenances)) {
                        DynamicObject billbank = accountmaintenances[0].getDynamicObject("billbank");
                        if (EmptyUtil.isNoEmpty(billbank)) {
                            model.setValue("payinteropenbank", billbank.getDynamicObject("bebank").getPkValue());
                            logger.info(
                                    "TradeBillTplEdit tradeType == discount,accountmaintenances not empty");
                        } else {
                            model.setValue("payinteropenbank", null);
                        }
                    } else {
                        // 通过银行账号获取开户银行
                        DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks", "bank",
                                new QFilter[] { new QFilter("bankaccountnumber", "=", propValue) });
                        if (EmptyUtil.isNoEmpty(bankAccount)) {
                            DynamicObject bank = (DynamicObject) bankAccount.getDynamicObject("bank");
                            if (EmptyUtil.isNoEmpty(bank)
                                    && EmptyUtil.isNoEmpty(bank.getDynamicObject("bebank"))) {
                                model.setValue("payinteropenbank", bank.getDynamicObject("bebank").getPkValue());
                            } else {
                                model.setValue("payinteropenbank", null);
                            }
                        }
                    }
                } else if (agreepayertype.equals("bos_user")) {
                    // A user payer takes the bank from its enabled payer record with this account;
                    // no match clears the bank.
                    DynamicObject erPayeer = TmcDataServiceHelper.loadSingle("er_payeer", "payerbank",
                            new QFilter[] { new QFilter("payeraccount", "=", propValue),
                                    new QFilter("payer.id", "=",
                                            draftTradeBill.getDynamicObject("payerofinterest").getPkValue()),
                                    PayerHelper.getEnablePayerFilter() });
                    model.setValue("payinteropenbank", erPayeer == null ? null
                            : ((DynamicObject) erPayeer.getDynamicObject("payerbank")).getPkValue());
                }
                break;
            }
            // The header agreed interest amount is kept equal to the sum of the rows' agreed
            // amounts. That write then runs the payinterestamount branch.
            case "dis_payinterestamount": {
                DynamicObjectCollection discountEntrys = (DynamicObjectCollection)getModel().getValue("discountentry");
                BigDecimal payinterestamount = discountEntrys.stream().map(o -> o.getBigDecimal("dis_payinterestamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
                getModel().setValue("payinterestamount",payinterestamount);
                break;
            }
            // Validates the edited face or split amount of an entry row, re-totals the bill
            // amount, and pushes the change into the discount rows or the whole-bill interest.
            case "billamt": {
                DynamicObject draftbill = (DynamicObject) this.getModel().getValue("draftbill", rowIndex);
                // Without a draft in this row, the edit is reported and nothing else happens.
                if (EmptyUtil.isEmpty(draftbill)) {
                    this.getView().showErrorNotification(new CdmBizResource().getTipSelectDraftBillShort());
                    return;
                }
                BigDecimal billAmount = (BigDecimal) draftbill.getBigDecimal("amount");
                if (EmptyUtil.isNoEmpty(propValue)) {
                    // Valid range is from 0.01 up to the draft's amount. Example: with a draft of
                    // 500.00, both 0.01 and 500.00 pass, while 500.01 is handed to
                    // validateSplitAmount.
                    BigDecimal splitAmt = (BigDecimal) propValue;
                    // 分票人民币票面金额最小为0.01，最大为票面金额
                    if (STANDARAMOUNT.compareTo(splitAmt) <= 0 && billAmount.compareTo(splitAmt) >= 0) {
                        DynamicObjectCollection selectEntrys = (DynamicObjectCollection) this.getModel()
                                .getValue("entrys");
                        BigDecimal sumAmount = BigDecimal.ZERO;
                        // The header amount is the sum of every row's face amount, not only the
                        // edited row.
                        for (DynamicObject selectEntry : selectEntrys) {
                            BigDecimal billamt = selectEntry.getBigDecimal("billamt");
                            sumAmount = sumAmount.add(billamt);
                        }
                        this.getModel().setValue("amount", sumAmount);
                        // Only discount and interest-paying bills recalculate interest on a
                        // face-amount change.
                        if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)
                        || DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
                            if (iseditdiscountentry) {
                                // With editable discount rows, the first discount row that points
                                // at this row's draft receives the new amount. That write fires
                                // dis_subamount, which recalculates that row's interest.
                                long selectDraftId = ((DynamicObject) getModel().getValue("draftbill", rowIndex)).getLong("id");
                                DynamicObjectCollection discountentry = (DynamicObjectCollection) this.getModel().getValue("discountentry");
                                for (int i = 0; i < discountentry.size(); i++) {
                                    long disSelectDraftId = ((DynamicObject) discountentry.get(i)).getDynamicObject("dis_selectbillid").getLong("id");
                                    if(disSelectDraftId == selectDraftId){
                                        this.getModel().setValue("dis_subamount",propValue,i);
                                        break;
                                    }
                                }
                            }else{
                                this.calcDiscountInterest();
                                this.calcDiscAmt();
                            }
                            // For discount bills, the bank-borne amount is cleared after every
                            // valid face-amount change.
                            if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)){
                                this.clearBankAmt();
                            }
                        }
                    } else {
                        // An out-of-range or empty amount is passed to validateSplitAmount with
                        // the old value and the row, and handling stops.
                        this.validateSplitAmount(oldValue, rowIndex, billAmount);
                        return;
                    }
                } else {
                    // 金额为空时校验
                    this.validateSplitAmount(oldValue, rowIndex, billAmount);
                    return;
                }
                break;
            }
            // A new receiving body on a discount bill clears the bank-borne amount and refreshes
            // the all-discount flag.
            case "recbody":
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                    // 贴现
                    this.clearBankAmt();
                    setIsAllDiscountValue();
                }
                break;
            // For split bills that have drafts selected, turning on equal split builds the
            // sub-bill packages automatically when isNeedEqualSplitBill allows. Otherwise the
            // split amount is the sum of the existing packages.
            case "isequalsplit":
                // 是否平拆 则自动添加一条子票
                if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType) && !EmptyUtil.isEmpty(propValue)) {
                    DynamicObjectCollection entrysBIll = (DynamicObjectCollection) getModel().getValue("entrys");
                    DynamicObjectCollection subEntrysNew = (DynamicObjectCollection) getModel().getValue("subentrys");
                    boolean isEquals = (boolean) propValue;
                    if (EmptyUtil.isNoEmpty(entrysBIll)) {
                        // Evaluated even when equal split is being turned off, although only the
                        // true path uses it.
                        boolean needEqualSplitBill = isNeedEqualSplitBill();
                        if (isEquals && needEqualSplitBill) {
                            // 生成自动 一条(一行数据)（保证标准票面金额0.01）
                            this.fillSplitBillData();
                            // The draft count becomes the number of rebuilt packages, and the
                            // first row's split amount is set to 0.01, which runs the billamt
                            // validation for row 0.
                            DynamicObjectCollection subEntrysAfterReset = (DynamicObjectCollection) getModel().getValue("subentrys");
                            getModel().setValue("draftcount",subEntrysAfterReset.size());
                            getModel().setValue("billamt",new BigDecimal("0.01"),0); // 拆票金额
                            this.getView().updateView("subentrys");
                        } else {
                            // 非平拆 重新计算
                            BigDecimal totalTansAmount = subEntrysNew.stream()
                                    .map(d -> d.getBigDecimal("e_subbillamount"))
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                            // The sum uses the sub-entries read before this event did anything.
                            // Writing it to the first row's billamt runs the billamt validation.
                            getModel().setValue("billamt", totalTansAmount,0); // 拆票金额
                        }
                    }
                }
                break;
            // Any change to a row's deducted interest recomputes the deposit totals, unless the
            // write was skipped, as in the deduction-type reset.
            case "dinterestamount":
                calcDepositData();
                break;
            // Fields not listed above need no dependent updates; only the billamt cache mark was
            // touched for them.
            default:
                break;
        }
    }
}
