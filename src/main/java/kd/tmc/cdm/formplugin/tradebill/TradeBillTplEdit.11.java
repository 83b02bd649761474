/*
 * Computes discount interest for the discount rows of a trade bill and rolls the row figures up
 * into header totals. It also builds single rows for the split, deposit and discount entries,
 * limits some F7 lookups to bank-type organisations, and switches the endorser between a picker
 * and free text. Per-row interest comes from getDisRoughlyInterest, which writes the row's
 * interest fields first; the calc methods then sum those rows into the header, so each row must be
 * written before totals are read. The skipPropChange flag is set to true right before most
 * programmatic model writes.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit extends AbstractTmcBillEdit {
    private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);

    /**
     * Shared by every method that writes to the model: set to true just before a setValue call.
     * Only setBeendorsor sets it back to false after its write.
     */
    private boolean skipPropChange;

    /**
     * Turns a percentage into a fraction by multiplying, e.g. a rate of 3.65 becomes 0.0365.
     */
    private static final BigDecimal PERCENT = new BigDecimal("0.01");

    /**
     * 计算贴现利息（批量计算）
     */
    private void calcBillInterest() {
        // Recomputes no interest; it only re-sums the interest values already stored on each
        // discount row and refreshes each row's discounted amount from them. Returns early with no
        // header change when there are no discount rows.
        DynamicObjectCollection disEntrys = (DynamicObjectCollection) getModel().getValue("discountentry");
        if (EmptyUtil.isEmpty(disEntrys)) {
            return;
        }
        // The counterparty-paid share is added to the totals only when interest is paid by
        // agreement; otherwise that total stays zero.
        boolean isAgree = this.getModel().getDataEntity().getBoolean("ispaybyagree");
        //粗算利息
        BigDecimal allRoughlyInterest = new BigDecimal(BigInteger.ZERO);
        //我方利息
        BigDecimal allInterest = new BigDecimal(BigInteger.ZERO);
        //对方支付利息
        BigDecimal allPayinterestamount = new BigDecimal(BigInteger.ZERO);
        for (int i = 0; i < disEntrys.size(); i++) {
            DynamicObject disEntry = disEntrys.get(i);
            BigDecimal roughlyAmount = disEntry.getBigDecimal("dis_roughlyinterest");
            allRoughlyInterest = allRoughlyInterest.add(roughlyAmount);
            BigDecimal interestAmount = disEntry.getBigDecimal("dis_interest");
            if (isAgree) {
                BigDecimal dis_payinterestamount = disEntry.getBigDecimal("dis_payinterestamount");
                allPayinterestamount = allPayinterestamount.add(dis_payinterestamount);
            }
            skipPropChange = true;
            disEntry.getDynamicObject("dis_selectbillid");
            // Discounted amount of the row is its face amount minus our own interest, e.g.
            // 1,000,000 - 5,580 = 994,420.
            BigDecimal dis_disCamt = disEntry.getBigDecimal("dis_subamount").subtract(interestAmount);
            this.getModel().setValue("dis_discamt", dis_disCamt, i);
            allInterest = allInterest.add(interestAmount);
        }
        this.skipPropChange = true;
        this.getModel().setValue("roughly_interest", allRoughlyInterest);
        this.skipPropChange = true;
        // The overall discount interest combines our interest and the counterparty's share, e.g.
        // 5,580 + 3,720 = 9,300, which equals the rough interest.
        this.getModel().setValue("alldiscountinterest", allInterest.add(allPayinterestamount));
        this.skipPropChange = true;
        this.getModel().setValue("payinterestamount", allPayinterestamount);
        this.getModel().setValue("discount_interest", allInterest);
    }

    private void calcEntryInterestBySelf(int rowIndex) {
        // Recomputes only the row at rowIndex and then re-sums every row into the header totals;
        // rowIndex must be a valid index into the discount entries.
        DynamicObjectCollection disEntrys = (DynamicObjectCollection) getModel().getValue("discountentry");
        if (EmptyUtil.isEmpty(disEntrys)) {
            return;
        }
        BigDecimal allRoughlyInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal allInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal payInterest = new BigDecimal(BigInteger.ZERO);
        DynamicObject disEntry = disEntrys.get(rowIndex);
        // The selected row is rewritten before the loop, so the sums below already include its new
        // values.
        getDisRoughlyInterest(rowIndex, disEntry);
        for (int i = 0; i < disEntrys.size(); i++) {
            BigDecimal dis_roughlyAmount = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_roughlyinterest");
            allRoughlyInterest = allRoughlyInterest.add(dis_roughlyAmount);
            BigDecimal dis_interestAmount = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_interest");
            // The counterparty share is summed with no ispaybyagree check; rows written by
            // getDisRoughlyInterest hold zero there when agreement payment is off.
            BigDecimal dis_payAmount = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_payinterestamount");
            allInterest = allInterest.add(dis_interestAmount);
            payInterest = payInterest.add(dis_payAmount);
        }
        this.skipPropChange = true;
        this.getModel().setValue("roughly_interest", allRoughlyInterest);
        this.skipPropChange = true;
        this.getModel().setValue("payinterestamount", payInterest);
        this.skipPropChange = true;
        this.getModel().setValue("alldiscountinterest", allInterest.add(payInterest));
        this.getModel().setValue("discount_interest", allInterest);
    }

    private void calcEntryInterest() {
        // Recomputes every discount row from the current rates and business date, then writes all
        // header totals, including the total discounted amount.
        DynamicObjectCollection disEntrys = (DynamicObjectCollection) getModel().getValue("discountentry");
        Date bizdate = (Date) getModel().getValue("bizdate");
        // With no business date the day count cannot be derived, so nothing is recalculated or
        // written.
        if (EmptyUtil.isEmpty(disEntrys) || EmptyUtil.isEmpty(bizdate)) {
            return;
        }
        //粗算利息
        BigDecimal allRoughlyInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal payInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal disCountInterest = new BigDecimal(BigInteger.ZERO);
        BigDecimal discAmt = new BigDecimal(BigInteger.ZERO);
        for (int i = 0; i < disEntrys.size(); i++) {
            DynamicObject disEntry = disEntrys.get(i);
            // Rewrites row i before its values are read back on the lines below, so the sums use
            // fresh figures.
            getDisRoughlyInterest(i, disEntry);
            BigDecimal dis_payAmount = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_payinterestamount");
            BigDecimal dis_roughlyinterest = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_roughlyinterest");
            BigDecimal dis_interest = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_interest");
            BigDecimal dis_discamt = ((DynamicObject) disEntrys.get(i)).getBigDecimal("dis_discamt");
            allRoughlyInterest = allRoughlyInterest.add(dis_roughlyinterest);
            payInterest = payInterest.add(dis_payAmount);
            disCountInterest = disCountInterest.add(dis_interest);
            discAmt = discAmt.add(dis_discamt);
        }
        this.skipPropChange = true;
        this.getModel().setValue("roughly_interest", allRoughlyInterest);
        this.skipPropChange = true;
        this.getModel().setValue("payinterestamount", payInterest);
        this.getModel().setValue("alldiscountinterest", disCountInterest.add(payInterest));
        this.getModel().setValue("discount_interest", disCountInterest);
        // Of the three calc methods, only this one also updates the header discounted-amount
        // total.
        this.getModel().setValue("discamt", discAmt);
    }

    /**
     * 获取贴现粗算利息
     */
    private BigDecimal getDisRoughlyInterest(int i, DynamicObject disEntry) {
        // Needs a selected bill with an expiry date, a business date, a currency with amtprecision
        // and a non-null iseditdiscountentry flag.
        DynamicObject billDy = disEntry.getDynamicObject("dis_selectbillid");
        BigDecimal dis_billAmount = disEntry.getBigDecimal("dis_subamount");
        Date dis_expireDate = DateUtils.getDataFormat(billDy.getDate("draftbillexpiredate"), true);
        int dis_days = disEntry.getInt("dis_days");
        Date bizDate = DateUtils.getDataFormat((Date) this.getModel().getValue("bizdate"), true);
        Boolean editDisCountEntry = (Boolean) this.getModel().getValue("iseditdiscountentry");
        String tradetypeStr = this.getModel().getDataEntity().getString("tradetype");
        // Per-row rate and interest-day basis are used only when row editing is on and the trade
        // is a discount; otherwise the header rate and basis apply to every row.
        boolean editEntryAndDisCount = editDisCountEntry && DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradetypeStr);
        BigDecimal rate;
        int interestday;
        if (editEntryAndDisCount) {
            // Rate is stored as a percentage and kept at 10 decimals after conversion, e.g. 3.65
            // becomes 0.0365000000.
            rate = disEntry.getBigDecimal("dis_rate").multiply(PERCENT).setScale(10, RoundingMode.HALF_UP);
            interestday = disEntry.getInt("dis_interestday");
        } else {
            rate = ((BigDecimal) this.getModel().getValue("rate")).multiply(PERCENT).setScale(10, RoundingMode.HALF_UP);
            // The header interest-day basis is held as a string and parsed here, so it must
            // contain a whole number.
            interestday = Integer.parseInt((String) this.getModel().getValue("interestday"));
        }
        // Interest days are the date difference minus one plus the row's extra days; e.g. if
        // getDiffDays returns 91 and dis_days is 3, days is 93.
        int days = DateUtils.getDiffDays(bizDate, dis_expireDate) - 1 + dis_days;
        logger.info("TradeBillTplEdit.getDisRoughlyInterest DateUtils.getDiffDays(bizDate,dis_expireDate) = {}", DateUtils.getDiffDays(bizDate, dis_expireDate));
        int amtprecision = this.getModel().getDataEntity().getDynamicObject("currency").getInt("amtprecision");
        // Interest = amount × rate × days ÷ basis, rounded to the currency's amount precision with
        // rounding mode 4 (half up); e.g. 1,000,000 × 0.0365 × 93 ÷ 365 = 9,300.00. A basis of
        // zero makes the division throw.
        BigDecimal disRoughlyInterest = dis_billAmount.multiply(rate).multiply(new BigDecimal(days)).divide(new BigDecimal(interestday), amtprecision, 4);
        logger.info("TradeBillTplEdit.getDisRoughlyInterest dis_expireDate = {},bizDate = {},dis_days = {},days = {},disRoughlyInterest = {}", dis_expireDate, bizDate, dis_days, days, disRoughlyInterest);
        BigDecimal dis_ownInterestAmount = disRoughlyInterest;
        boolean ispaybyagree = this.getModel().getDataEntity().getBoolean("ispaybyagree");
        BigDecimal dis_payinterestamount = BigDecimal.ZERO;
        // With agreement payment, the counterparty pays agreerate percent of the interest and we
        // keep the rest; e.g. 40 gives 3,720.00 paid by them and 5,580.00 for us. Without it,
        // their share is zero and we keep it all.
        if (ispaybyagree) {
            BigDecimal agreeRate = this.getModel().getDataEntity().getBigDecimal("agreerate").multiply(PERCENT);
            dis_payinterestamount = disRoughlyInterest.multiply(agreeRate).setScale(amtprecision, 4);
            dis_ownInterestAmount = disRoughlyInterest.subtract(dis_payinterestamount);
        }
        this.skipPropChange = true;
        this.getModel().setValue("dis_roughlyinterest", disRoughlyInterest, i);
        this.skipPropChange = true;
        this.getModel().setValue("dis_interest", dis_ownInterestAmount, i);
        this.skipPropChange = true;
        this.getModel().setValue("dis_payinterestamount", dis_payinterestamount, i);
        this.skipPropChange = true;
        // Discounted amount is the face amount minus our own interest only, so the counterparty's
        // share does not reduce it.
        BigDecimal dis_disCamt = disEntry.getBigDecimal("dis_subamount").subtract(dis_ownInterestAmount);
        this.getModel().setValue("dis_discamt", dis_disCamt, i);
        return disRoughlyInterest;
    }

    /**
     * @param model         引用
     * @param draftBillDy   票据
     */
    private TableValueSetter createSplitDataRow(AbstractFormDataModel model, DynamicObject entry, DynamicObject draftBillDy, Map<String, Object> resultMap) {

        // Builds one row for the split entry from the source bill and the precomputed split
        // figures, creates it in the model and returns the setter used.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("e_draftbill", new Object[0]);//源票据编号
        vs.addField("e_subdraftbillstatus", new Object[0]);//源票据目标状态
        vs.addField("e_billamt", new Object[0]);//源票金额
        vs.addField("e_oldstatus", new Object[0]);//源 票据原状态
        vs.addField("e_transtatus", new Object[0]);//源 票据待转状态
        vs.addField("e_subbillendflag", new Object[0]);//源票据尾 : 1-007,2-008,3-009
        vs.addField("e_subbillstartflag", new Object[0]);//源票据头 : 1-007,2-008,3-009
        vs.addField("e_subbillquantity", new Object[0]);//票据数量 ：总数-头-尾-源
        vs.addField("e_subbillsrange", new Object[0]);//号段范围 : 包含源音符号段
        vs.addField("e_subbillamount", new Object[0]);//拆分票面金额 ：总数-头-尾-源

        // The map must hold these keys; the three flags and the quantity must be boxed Long
        // values, or the casts fail.
        long subbillendflag = (long) resultMap.get("subbillendflag");
        long subbillstartflag = (long) resultMap.get("subbillstartflag");
        long subbillquantity = (long) resultMap.get("subbillquantity");
        String subbillsrange = (String) resultMap.get("subbillsrange");
        BigDecimal subbillamount = (BigDecimal) resultMap.get("subbillamount");

        // Values are positional and must follow the addField order above; the target status is
        // always "registered".
        vs.addRow(new Object[]{draftBillDy.getLong("id"), "registered", draftBillDy.getBigDecimal("supperbillamount"), entry.getString("oldstatus"), entry.getString("transtatus"), subbillendflag, subbillstartflag, subbillquantity, subbillsrange, subbillamount});

        model.batchCreateNewEntryRow("subentrys", vs);

        return vs;
    }

    private TableValueSetter createDpDataRow(AbstractFormDataModel model, Set<String> billNos, DynamicObject depositDyj, String dpSource, boolean isOnlyOneSuretyEntry) {

        // Selects payable bills with one of the given bill numbers that are pay bills with bill
        // status C and draft status registered; their surety money is summed as the amount the
        // deposit should cover.
        QFilter draftBillNoFilter = new QFilter("draftbillno", "in", billNos);
        QFilter rpTypeFilter = new QFilter("rptype", "=", "paybill");
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", "registered");

        DynamicObject[] payableBills = TmcDataServiceHelper.load("cdm_payablebill", "id,suretymoney", new QFilter[]{draftBillNoFilter, rpTypeFilter, billStatusFilter, draftBillStatusFilter});

        BigDecimal suretyMoneyTotal = BigDecimal.ZERO;

        for (DynamicObject payableBill : payableBills) {
            suretyMoneyTotal = suretyMoneyTotal.add(payableBill.getBigDecimal("suretymoney"));
        }

        // A missing remaining deposit amount counts as zero when deciding the deduction.
        BigDecimal surplusAmount = EmptyUtil.isEmpty(depositDyj.getBigDecimal("surplusamount")) ? BigDecimal.ZERO : depositDyj.getBigDecimal("surplusamount");

        BigDecimal defaultSuretyAmount;

        //是否单条扣减
        if (isOnlyOneSuretyEntry) {
            // For a single deduction row, deduct the smaller of remaining deposit and surety
            // total; e.g. remaining 500 and total 300 gives 300, remaining 200 gives 200. If no
            // payable bill matches, the total and the deduction are zero.
            defaultSuretyAmount = surplusAmount.compareTo(suretyMoneyTotal) >= 0 ? suretyMoneyTotal : surplusAmount;
        } else {
            // With several deduction rows, the whole remaining deposit is offered as the default
            // deduction.
            defaultSuretyAmount = surplusAmount;
        }

        TableValueSetter vs = new TableValueSetter();
        vs.addField("guarantway", new Object[0]);
        vs.addField("dpbillno", new Object[0]);
        vs.addField("dpremainamount", new Object[0]);
        vs.addField("dpdeductamount", new Object[0]);
        vs.addField("dpsource", new Object[0]);
        // The remaining-amount column takes the raw value from the deposit record, not the zero
        // used above for a missing value.
        vs.addRow(new Object[]{"deposit", depositDyj.getLong("id"), depositDyj.getBigDecimal("surplusamount"), defaultSuretyAmount, dpSource});

        model.batchCreateNewEntryRow("depositentry", vs);

        return vs;
    }

    //设置贴现分录数据
    private TableValueSetter createDisDataRow(DynamicObject draftBillDy, Map<String, BigDecimal> amountMap) {
        // Adds one discount row for the given bill, with interest figures already computed by the
        // caller and the extra day count taken from the work-calendar helper.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("dis_selectbillid", new Object[0]);
        vs.addField("dis_subamount", new Object[0]);
        vs.addField("dis_days", new Object[0]);
        vs.addField("dis_roughlyinterest", new Object[0]);
        vs.addField("dis_interest", new Object[0]);
        vs.addField("dis_discamt", new Object[0]);
        vs.addField("dis_payinterestamount", new Object[0]);
        // A key missing from amountMap leaves that column null in the new row.
        vs.addRow(new Object[]{draftBillDy.getPkValue(), amountMap.get("dis_billAmount"), TradeBillWorkcalendarHelper.buildDraftBillDyForDisDays(draftBillDy), amountMap.get("disRoughlyInterest"), amountMap.get("dis_count_Interest"), amountMap.get("disRecAmount"), amountMap.get("disPayOfferInterest")});
        model.batchCreateNewEntryRow("discountentry", vs);
        return vs;
    }

    /**
     * 背书人F7，如果背书人选择的是银行，则只能选择银行类型的银行网点
     */
    private void addBeendorRegisterListener() {
        // Registers the filter only when the form has an endorser field and its control exists;
        // payeetypetext must be non-null here because toString is called on it.
        if (getModel().getProperty("beendorsor") != null) {
            BasedataEdit beendorsor = getControl("beendorsor");
            // The payee type is captured once at registration, so the filter keeps that value even
            // if the payee type changes later in the session.
            String payeetype = getModel().getValue("payeetypetext").toString();
            if (beendorsor != null) {
                beendorsor.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    // For an organisation payee, the lookup list is limited to records with
                    // fisbankroll = 1 and gets custom parameter orgFuncId "08"; other payee types
                    // open unfiltered.
                    if (StringUtils.equals(payeetype, PayeeTypeEnum.BOS_ORG.getValue())) {
                        QFilter filter = new QFilter("fisbankroll", "=", "1");
                        showParameter.setCustomParam("orgFuncId", "08");
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        qfilter.add(filter);
                    }
                });
            }
        }
    }

    /**
     * 质权人F7，如果质权人选择的是银行，则只能选择银行类型的银行网点
     */
    private void addPledgeRegisterListener() {
        // Same filter as for the endorser, applied only on pledge trades that have a pledgee
        // field; pledgeetype is read once at registration and must be non-null.
        if ("pledge".equals(getModel().getValue("tradeType")) && getModel().getProperty("pledgeebase") != null) {
            BasedataEdit pledgee = getControl("pledgeebase");
            String pledgetype = getModel().getValue("pledgeetype").toString();
            if (pledgee != null) {
                pledgee.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    if (StringUtils.equals(pledgetype, PayeeTypeEnum.BOS_ORG.getValue())) {
                        QFilter filter = new QFilter("fisbankroll", "=", "1");
                        showParameter.setCustomParam("orgFuncId", "08");
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        qfilter.add(filter);
                    }
                });
            }
        }
    }

    /**
     * 对方付息方Listener 如果对方付息方类型是银行，则只能选择银行类型的银行网点
     */
    private void addDiscountPayerRegisterListener() {
        logger.info("end");
        // Applies the bank-type filter to the interest payer lookup on discount trades that have
        // an agreement payer type field.
        if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(getModel().getValue("tradeType")) && getModel().getProperty("agreepayertype") != null) {
            BasedataEdit payerofinterest = getControl("payerofinterest");
            Object agreepayertypeObj = getModel().getValue("agreepayertype");
            // Unlike the endorser and pledgee listeners, a null payer type skips registration
            // instead of failing on toString.
            if (payerofinterest != null && null != agreepayertypeObj) {
                String agreepayertype = agreepayertypeObj.toString();
                payerofinterest.addBeforeF7SelectListener(beforeF7SelectEvent -> {
                    ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    if (StringUtils.equals(agreepayertype, PayeeTypeEnum.BOS_ORG.getValue())) {
                        QFilter filter = new QFilter("fisbankroll", "=", "1");
                        showParameter.setCustomParam("orgFuncId", "08");
                        List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                        qfilter.add(filter);
                    }
                });
            }
        }

    }

    /**
     * 设置背书人
     */
    private void setBeendorsor() {
        // Switches the endorser input by payee type; an empty payee type leaves fields and
        // visibility unchanged.
        IDataModel model = getModel();
        IFormView view = getView();
        String payeeTypeText = model.getDataEntity().getString("payeetypetext");

        if (EmptyUtil.isNoEmpty(payeeTypeText)) {
            // For the OTHER payee type, the endorser is typed as text: payeetype is cleared, the
            // text field is shown, the picker is hidden and the bank field is enabled.
            if (PayeeTypeEnum.OTHER.getValue().equals(payeeTypeText)) {//其他
                skipPropChange = true;
                model.setValue("payeetype", null);
                skipPropChange = false;
                view.setVisible(Boolean.TRUE, "beendorsortext");
                view.setVisible(Boolean.FALSE, "beendorsor");
                view.setEnable(Boolean.TRUE, new String[]{"bank"});
            } else {
                // For any other payee type, the type is copied into payeetype, the picker replaces
                // the text field and the bank field is disabled.
                skipPropChange = true;
                model.setValue("payeetype", payeeTypeText);
                skipPropChange = false;
                view.setVisible(Boolean.TRUE, "beendorsor");
                view.setVisible(Boolean.FALSE, "beendorsortext");
                view.setEnable(Boolean.FALSE, new String[]{"bank"});
            }
        }

    }

    /**
     * 设置对方付息方
     */
    private void setPayInterestorVisible() {
        // Copies the agreement payer type into the interest payer type when it is set; otherwise,
        // on a discount trade with no interest payer type yet, defaults it to "bd_customer". No
        // visibility is changed.
        IDataModel model = getModel();
        String agreepayertype = model.getDataEntity().getString("agreepayertype");
        if (EmptyUtil.isNoEmpty(agreepayertype)) {
            model.setValue("payerofinteresttype", agreepayertype);
        } else {
            // An interest payer type already present is kept, so this default never overwrites a
            // user's choice.
            if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(getModel().getValue("tradetype")) && EmptyUtil.isEmpty(getModel().getValue("payerofinteresttype"))) {
                getModel().setValue("payerofinteresttype", "bd_customer");
            }
        }
    }
}
