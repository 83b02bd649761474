/*
 * Handles the discount trial-calculation button on the bill discount trade bill edit form.
 * beforeItemClick reacts only to bar_discountcalc. validateDiscountCalc first checks the header
 * fields in a fixed order and stops at the first gap with a tip. EleBillDiscountHelper then
 * computes interest per bill, keyed by bill number, or by bill number plus sub-range for split
 * bills. Each interest is rounded to the currency precision and, under a payment agreement, split
 * between payer and owner by the agreed rate. The results are written onto matching discount
 * entries when those are editable, and summed into header totals.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.business.service.EleBillDiscountHelper;
import kd.tmc.cdm.common.bean.EleBillDiscountCalDetail;
import kd.tmc.cdm.common.bean.EleBillDiscountCalResult;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 票据贴现
 */
public class TradeBillDisCountlEdit extends AbstractTmcBillEdit {

    private static Log logger = LogFactory.getLog(TradeBillDisCountlEdit.class);
    /**
     * Multiplier that turns the agreed rate entered as a percentage into a fraction, for example
     * 30 becomes 0.30.
     */
    private static final BigDecimal PERCENT = new BigDecimal("0.01");

    /**
     * Any other toolbar item passes through untouched; on a failed check or a failed calculation
     * the event is cancelled.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if(StringUtils.equals("bar_discountcalc",itemKey)){
            //计算前校验贴现试算的必填项
            DynamicObject tradeBill = this.getModel().getDataEntity();
            boolean isValidateOk = validateDiscountCalc(tradeBill);
            if(!isValidateOk){
                evt.setCancel(true);
                return;
            }

            // The helper's result carries a success flag plus either per-bill details or a
            // response message that is shown on failure.
            EleBillDiscountCalResult billDiscountByTradeBill = EleBillDiscountHelper.getBillDiscountByTradeBill(tradeBill);
            boolean successFlg = billDiscountByTradeBill.isSuccessFlg();
            if(successFlg){
                List<EleBillDiscountCalDetail> details = billDiscountByTradeBill.getDetails();
                boolean iseditdiscountentry = tradeBill.getBoolean("iseditdiscountentry");
                int amtprecision = tradeBill.getDynamicObject("currency").getInt("amtprecision");
                boolean ispaybyagree = tradeBill.getBoolean("ispaybyagree");
                BigDecimal agreerate = tradeBill.getBigDecimal("agreerate").multiply(PERCENT);

                // Running totals of the payer part and the owner part across all bills; both stay
                // zero if no detail matches.
                BigDecimal ownInterestAmount_bank = BigDecimal.ZERO;
                BigDecimal payInterestAmount_bank = BigDecimal.ZERO;
                //普通票使用票据号作为key值，小票使用票据号+开始小票区间+结束小票区间作为key值，value为贴现利息
                Map<String,String> billnoAndDiscountMap = new HashMap<>(16);
                for (EleBillDiscountCalDetail detail : details) {
                    String noteNo = detail.getNoteNo();
                    String startNo = detail.getStartNo();
                    String endNo = detail.getEndNo();
                    String recInt = detail.getRecInt();
                    //默认是票号noteno的值作为key
                    String keyStr = noteNo;
                    //为0的时候，说明是普通票据
                    if(!isNonSplitSubRange(startNo) || !isNonSplitSubRange(endNo)){
                        //1->00000001
                        //dis_startsubbillno=00000001   startNo=00000001   Long.parseLong(startNo)=1
                        keyStr = noteNo + "_" + Long.parseLong(startNo) + "_" + Long.parseLong(endNo);
                    }
                    // Details with the same key overwrite each other, so only the last interest
                    // for each key is kept.
                    billnoAndDiscountMap.put(keyStr,recInt);
                }

                logger.info("billnoAndDiscountMap is that:"+ SerializationUtils.toJsonString(billnoAndDiscountMap));

                //判断贴现利息分摊是否可编辑，可编辑，要更新分摊
                if(iseditdiscountentry){
                    // Entries are walked by index because setValue addresses an entry row by that
                    // index.
                    DynamicObjectCollection discountentrys = (DynamicObjectCollection)this.getModel().getValue("discountentry");
                    for (int i = 0; i < discountentrys.size(); i++) {
                        DynamicObject discountentry = discountentrys.get(i);
                        DynamicObject selectDraftDy = discountentry.getDynamicObject("dis_selectbillid");
                        String draftbillno = selectDraftDy.getString("draftbillno");
                        //判断是否是小票
                        boolean isSplit = selectDraftDy.getBoolean("issplit");
                        String key = draftbillno;
                        // Split bills are looked up with the same number_start_end shape the
                        // detail map uses, built from the selected draft's subbillstartflag and
                        // subbillendflag.
                        if(isSplit){
                            long startFlage = selectDraftDy.getLong("subbillstartflag");
                            long endFlage = selectDraftDy.getLong("subbillendflag");
                            key  = draftbillno + "_" + startFlage + "_" + endFlage;
                        }
                        // An entry with no matching detail, or with an empty interest string,
                        // keeps its current values and adds nothing to the totals.
                        String discountAmount_bankStr = billnoAndDiscountMap.get(key);

                        if(EmptyUtil.isNoEmpty(discountAmount_bankStr)){
                            //按币别的精度取整
                            BigDecimal discountAmount_bank = new BigDecimal(discountAmount_bankStr).setScale(amtprecision, RoundingMode.HALF_UP);
                            if(ispaybyagree){
                                // Worked example: interest "1234.567" with precision 2 rounds to
                                // 1234.57; with an agreed rate of 30 the payer part is 1234.57 ×
                                // 0.30 = 370.371, which rounds to 370.37.
                                BigDecimal dis_payInterestAmount = discountAmount_bank.multiply(agreerate).setScale(amtprecision, RoundingMode.HALF_UP);
                                // The owner part is taken as the remainder, 1234.57 − 370.37 =
                                // 864.20, so the two parts always add up exactly to the rounded
                                // interest.
                                BigDecimal dis_ownInterestAmount =  discountAmount_bank.subtract(dis_payInterestAmount);
                                //设置值-列表
                                this.getModel().setValue("dis_payinterest_bank", dis_payInterestAmount, i);
                                //分录
                                this.getModel().setValue("dis_payinterestamount", dis_payInterestAmount, i);
                                this.getModel().setValue("dis_owninterest_bank", dis_ownInterestAmount, i);
                                this.getModel().setValue("dis_interest", dis_ownInterestAmount, i);

                                ownInterestAmount_bank = ownInterestAmount_bank.add(dis_ownInterestAmount);
                                payInterestAmount_bank = payInterestAmount_bank.add(dis_payInterestAmount);
                            }else{
                                //全部都是自己承担
                                BigDecimal dis_ownInterestAmount =  discountAmount_bank.setScale(amtprecision, RoundingMode.HALF_UP);
                                this.getModel().setValue("dis_owninterest_bank", dis_ownInterestAmount, i);
                                this.getModel().setValue("dis_interest", dis_ownInterestAmount, i);

                                ownInterestAmount_bank = ownInterestAmount_bank.add(dis_ownInterestAmount);
                            }
                        }
                    }
                }else{
                    //不可编辑，只要遍历取值就好了
                    for (Map.Entry<String, String> entry : billnoAndDiscountMap.entrySet()) {
                        String discountAmountStr = entry.getValue();
                        if(EmptyUtil.isNoEmpty(discountAmountStr)){
                            //按币别的精度取整
                            BigDecimal discountAmount_bank = new BigDecimal(discountAmountStr).setScale(amtprecision, RoundingMode.HALF_UP);
                            if(ispaybyagree){
                                BigDecimal billPayInterestAmount = discountAmount_bank.multiply(agreerate).setScale(amtprecision, RoundingMode.HALF_UP);
                                BigDecimal ownPayInterestAmount =  discountAmount_bank.subtract(billPayInterestAmount);
                                payInterestAmount_bank = payInterestAmount_bank.add(billPayInterestAmount);
                                ownInterestAmount_bank = ownInterestAmount_bank.add(ownPayInterestAmount);
                            }else{
                                //全部都是自己承担
                                BigDecimal ownPayInterestAmount =  discountAmount_bank.setScale(amtprecision, RoundingMode.HALF_UP);
                                ownInterestAmount_bank = ownInterestAmount_bank.add(ownPayInterestAmount);
                            }
                        }
                    }
                }

                // The header totals are written after either branch; without an agreement the
                // payer totals are written as zero.
                this.getModel().setValue("payinteramount_bank", payInterestAmount_bank);
                this.getModel().setValue("payinterestamount", payInterestAmount_bank);
                this.getModel().setValue("owndiscountinterest", ownInterestAmount_bank);
                this.getModel().setValue("alldiscountinterest", ownInterestAmount_bank);
                this
                    .getView()
                    .showSuccessNotification(
                        ResManager.loadKDString("试算完成。", "TradeBillDisCountlEdit_1", "tmc-cdm-formplugin", new Object[0]));
            }else{
                // On a failed calculation the helper's message is shown and nothing on the form is
                // changed.
                String responseMsg = billDiscountByTradeBill.getResponseMsg();
                getView().showErrorNotification(responseMsg);
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * 贴现试算前的校验
     */
    private boolean validateDiscountCalc(DynamicObject tradeBill){
        DynamicObject drafttype = tradeBill.getDynamicObject("drafttype");
        String draftbilltranstatus = tradeBill.getString("draftbilltranstatus");
        String tradeTypeStr = tradeBill.getString("tradetype");
        String billstatus = tradeBill.getString("billstatus");
        DynamicObject recbody = tradeBill.getDynamicObject("recbody");
        BigDecimal amount = tradeBill.getBigDecimal("amount");
        boolean ispaybyagree = tradeBill.getBoolean("ispaybyagree");
        // Checks run in this order and only the first failure is shown; the draft type's presence
        // is checked before its billmedium is read.
        if(!EmptyUtil.isNoEmpty(drafttype)){
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择贴现的票据。", "TradeBillDrawBillValidator_0_4", "tmc-cdm-business", new Object[0]));
            return false;
        }
        // Only draft types whose billmedium is "2" may be calculated.
        if (!BillMediumEnum.ELECTRIC.getValue().equals(drafttype.getString("billmedium"))) {
            this.getView().showTipNotification(
                ResManager.loadKDString("只有电票才能操作贴现试算。", "TradeBillDrawBillValidator_0_3", "tmc-cdm-business", new Object[0]));
            return false;
        }
        // The bill must still have billstatus "A".
        if(!BillStatusEnum.SAVE.getValue().equals(billstatus)){
            this.getView().showTipNotification(ResManager.loadKDString("只有暂存状态的单据才能贴现试算",
                "TradeBillDrawBillValidator_0_5_1", "tmc-cdm-business", new Object[0]));
            return false;
        }
        // The bill must also have no draft transaction status.
        if (EmptyUtil.isNoEmpty(draftbilltranstatus)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有交易状态为空的单据才能贴现试算",
                "TradeBillDrawBillValidator_0_5_2", "tmc-cdm-business", new Object[0]));
            return false;
        }
        if (!DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr)) {
            this.getView().showTipNotification(ResManager.loadKDString("票据贴现时才能操作贴现试算。",
                "TradeBillDisCountlEdit_2", "tmc-cdm-formplugin", new Object[0]));
            return false;
        }
        if(!EmptyUtil.isNoEmpty(recbody)){
            this.getView().showTipNotification(
                ResManager.loadKDString("请先选择受理机构", "TradeBillDrawBillValidator_0_6", "tmc-cdm-business", new Object[0]));
            return false;
        }
        // A zero amount gets the same tip as a missing draft type.
        if(BigDecimal.ZERO.compareTo(amount) == 0){
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择贴现的票据。", "TradeBillDrawBillValidator_0_4", "tmc-cdm-business", new Object[0]));
            return false;
        }
        // Under a payment agreement, agreerate, payinterbankaccount and payinteropenbank are
        // always required. Payer type "other" also requires payerofinterestname, and any other
        // type requires the payerofinterest reference.
        if(ispaybyagree){
            BigDecimal agreerate = tradeBill.getBigDecimal("agreerate");
            DynamicObject payerofinterest = tradeBill.getDynamicObject("payerofinterest");
            String payinterbankaccount = tradeBill.getString("payinterbankaccount");
            String agreepayertype = tradeBill.getString("agreepayertype");
            String payerofinterestname = tradeBill.getString("payerofinterestname");
            DynamicObject payinteropenbank = tradeBill.getDynamicObject("payinteropenbank");
            Boolean isAgreerateEmpty = BigDecimal.ZERO.compareTo(agreerate) == 0;
            Boolean isPayerofInterestEmpty = EmptyUtil.isEmpty(payerofinterest);
            Boolean isPayerofinterestnameEmpty = EmptyUtil.isEmpty(payerofinterestname);
            Boolean isPayinterbankaccountEmpty = EmptyUtil.isEmpty(payinterbankaccount);
            Boolean isPayinteropenbankEmpty = EmptyUtil.isEmpty(payinteropenbank);
            boolean isEmpty = false;
            // For example, type "other" with a payer name but no payerofinterest reference still
            // passes this check.
            if("other".equals(agreepayertype)){
                isEmpty = isAgreerateEmpty || isPayerofinterestnameEmpty || isPayinterbankaccountEmpty || isPayinteropenbankEmpty ;
            }else{
                isEmpty = isAgreerateEmpty || isPayerofInterestEmpty || isPayinterbankaccountEmpty || isPayinteropenbankEmpty ;
            }

            if (isEmpty) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请填写协议付息比例及协议付息人相关要素", "TradeBillDrawBillValidator_0_7", "tmc-cdm-business", new Object[0]));
                return false;
            }
        }


        // With editable entries every entry's dis_rate must be non-zero; otherwise only the header
        // rate is checked.
        if(tradeBill.getBoolean("iseditdiscountentry")){
            DynamicObjectCollection discountentrys = tradeBill.getDynamicObjectCollection("discountentry");
            boolean haveZero  =
                discountentrys.stream().anyMatch(e -> e.getBigDecimal("dis_rate").compareTo(BigDecimal.ZERO) == 0);
            if(haveZero){
                this.getView().showTipNotification(
                    ResManager.loadKDString("贴现利息明细中的“贴现利率”必须大于0。", "TradeBillDisCountlEdit_4", "tmc-cdm-formplugin", new Object[0]));
                return false;
            }
        }else{
            // The header rate is used only in this branch, where the discount entries are not
            // editable.
            BigDecimal discountRate = tradeBill.getBigDecimal("rate");
            if(discountRate.compareTo(BigDecimal.ZERO) == 0){
                this.getView().showTipNotification(ResManager.loadKDString("贴现利率必须大于0。",
                    "TradeBillDisCountlEdit_3", "tmc-cdm-formplugin", new Object[0]));
                return false;
            }
        }

        return true;
    }


    /**
     * 判断是否是非小票的部分区间。0或者为空，就是普通整票而已
     * @param eleSubRange 用于判断小票起始号码或截止号码
     */
    public static boolean isNonSplitSubRange(String eleSubRange) {
        // True for "0" or for a value EmptyUtil treats as empty, meaning the number does not mark
        // a sub-range. beforeItemClick treats a detail as a whole bill only when both its start
        // and end pass this test.
        return "0".equals(eleSubRange) || EmptyUtil.isEmpty(eleSubRange);
    }
}
