/*
 * Form plugin for a draft trade bill. It opens a bank account picker for the endorsee, pledgee or
 * interest payer, recomputes amounts through TradeBillAmountHelper, checks the poundage against
 * the bill total, derives the currency and receiving body from the selected bills, and switches
 * field visibility and mandatory flags by trade type. Every helper reads the model's current data
 * entity and writes results back with setValue or setValWithoutPropChgEvt. Amount helpers read
 * fields that earlier writes fill, so sumDraftAmtAndCount's amount must be in place before
 * poundage or interest figures that depend on it are recomputed.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.BankAccountHelper;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.ListConstructorHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit extends AbstractTmcBillEdit {
    /**
     * Set to true by clearBankAmt immediately before each zeroing setValue, marking those writes
     * as made by code rather than by the user.
     */
    private boolean skipPropChange;

    /**
     * The three flags are tested in order endorse, pledge, agreed interest, so the first true one
     * wins. Each selects its own party field and party-type field: beendorsor with payeetypetext,
     * pledgeebase with pledgeetype, payerofinterest with agreepayertype. If all three are false,
     * payer and type stay null and no branch below shows a tip or opens a form.
     */
    private void showBankInfo(boolean isEndorse, boolean isPledge, boolean isAgreeInterest) {
        IDataModel model = this.getModel();
        DynamicObject draftTradeBill = (DynamicObject) model.getDataEntity(true);
        DynamicObject payer = null;
        String payeeTypeText = null;
        DynamicObject beendorsor = null;
        if (isEndorse) {
            payer = draftTradeBill.getDynamicObject("beendorsor");
            payeeTypeText = draftTradeBill.getString("payeetypetext");
            beendorsor = draftTradeBill.getDynamicObject("beendorsor");
        } else if (isPledge) {
            payer = draftTradeBill.getDynamicObject("pledgeebase");
            payeeTypeText = draftTradeBill.getString("pledgeetype");
            beendorsor = draftTradeBill.getDynamicObject("pledgeebase");
        } else if (isAgreeInterest) {
            payer = draftTradeBill.getDynamicObject("payerofinterest");
            payeeTypeText = draftTradeBill.getString("agreepayertype");
            beendorsor = draftTradeBill.getDynamicObject("payerofinterest");
        }

        // The "other" party type is checked before the null-payer test, so a free-text party gets
        // the "fill the account in by hand" tip even when no base data is selected.
        if (PayeeTypeEnum.OTHER.getValue().equals(payeeTypeText)) {
            if (isEndorse) {
                this.getView().showTipNotification(ResManager.loadKDString("请手动填写被背书人银行账号", "TradeBillTplEdit_8", "tmc-cdm-formplugin", new Object[0]));
            } else if (isPledge) {
                this.getView().showTipNotification(ResManager.loadKDString("请手动填写质权人银行账号", "TradeBillTplEdit_23", "tmc-cdm-formplugin", new Object[0]));
            } else if (isAgreeInterest) {
                this.getView().showTipNotification(ResManager.loadKDString("请手动填写付息人银行账号", "TradeBillTplEdit_23_1", "tmc-cdm-formplugin", new Object[0]));
            }

        } else if (null == payer) {
            if (isEndorse) {
                this.getView().showTipNotification((new CdmBizResource()).getTipPayerShort());
            } else if (isPledge) {
                this.getView().showTipNotification((new CdmBizResource()).getTipPledgeShort());
            } else if (isAgreeInterest) {
                this.getView().showTipNotification((new CdmBizResource()).getTipAgreePayShort());
            }

        } else {
            // Loads the full record of the chosen party by its entity type name and primary key.
            // The supplier and customer branches read the entry_bank rows from this record.
            String payerEntityType = payer.getDataEntityType().getName();
            Object payerId = payer.getPkValue();
            DynamicObject entity = TmcDataServiceHelper.loadSingle(payerId, payerEntityType);
            DynamicObjectCollection entryBank = null;
            String msg = "";
            DynamicObject internalOrg = null;
            // Only supplier and customer parties are checked for a linked internal organisation.
            // When one exists, the account lookup below can switch from the party's own bank rows
            // to that organisation's account banks.
            if ("bd_supplier".equals(payeeTypeText) || "bd_customer".equals(payeeTypeText)) {
                internalOrg = BaseDataHelper.getInternalOrg(beendorsor);
            }

            ListShowParameter lsp = new ListShowParameter();
            // Whether the bill's own company is an internal organisation decides the source. If it
            // is, the party's own bank list opens. If not, the linked organisation's
            // bd_accountbanks records open.
            boolean isInternalOrg = BaseDataHelper.isInternalOrg(draftTradeBill.getDynamicObject("company"));
            QFilter filter;
            boolean isExists;
            long orgID;
            switch(payerEntityType) {
                case "bd_supplier":
                    entryBank = entity.getDynamicObjectCollection("entry_bank");
                    // A supplier qualifies when it has at least one bank row or a linked internal
                    // organisation. For example, a supplier with zero bank rows but a linked
                    // organisation still reaches the account-bank path instead of the "maintain
                    // supplier bank info" tip.
                    if (entryBank.size() >= 1 || internalOrg != null) {
                        if (internalOrg != null) {
                            if (isInternalOrg) {
                                lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId);
                            } else {
                                // A null organisation key is mapped to 0L before the account
                                // filter is built.
                                orgID = internalOrg.getPkValue() == null ? 0L : Long.parseLong(internalOrg.getPkValue().toString());
                                filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
                                // The exists query runs before the list opens, so a filter that
                                // matches no account produces a tip instead of an empty picker.
                                isExists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
                                if (isExists) {
                                    lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(filter);
                                } else {
                                    msg = ResManager.loadKDString("请先维护银行信息", "TradeBillTplEdit_9", "tmc-cdm-formplugin", new Object[0]);
                                }
                            }
                        } else {
                            lsp = ListConstructorHelper.getSupplierBankInfoShowParameter(payerId);
                        }
                    } else {
                        msg = ResManager.loadKDString("请先维护供应商银行信息", "TradeBillTplEdit_6", "tmc-cdm-formplugin", new Object[0]);
                    }
                    break;
                case "bd_customer":
                    entryBank = entity.getDynamicObjectCollection("entry_bank");
                    // Same decision as the supplier branch with the test inverted. No bank rows
                    // and no internal organisation gives the tip. An internal organisation goes to
                    // the company check. Otherwise the customer's own bank list opens.
                    if (entryBank.size() < 1 && internalOrg == null) {
                        msg = ResManager.loadKDString("请先维护客户银行信息", "TradeBillTplEdit_7", "tmc-cdm-formplugin", new Object[0]);
                    } else if (internalOrg != null) {
                        if (isInternalOrg) {
                            lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId);
                        } else {
                            orgID = internalOrg.getPkValue() == null ? 0L : Long.parseLong(internalOrg.getPkValue().toString());
                            filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
                            isExists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
                            if (isExists) {
                                lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(filter);
                            } else {
                                msg = ResManager.loadKDString("请先维护银行信息", "TradeBillTplEdit_9", "tmc-cdm-formplugin", new Object[0]);
                            }
                        }
                    } else {
                        lsp = ListConstructorHelper.getCustomerBankInfoShowParameter(payerId);
                    }
                    break;
                case "bos_org":
                    // For an organisation party, the account filter also requires a normal bank
                    // status, which the supplier and customer organisation paths do not add.
                    orgID = beendorsor == null ? 0L : Long.parseLong(beendorsor.getPkValue().toString());
                    filter = TmcAccountHelper.getAccountBankFilterByOrg(orgID).and(BankAccountHelper.getNormalBankStatusFilter());
                    isExists = TmcDataServiceHelper.exists("bd_accountbanks", new QFilter[]{filter});
                    if (isExists) {
                        lsp = ListConstructorHelper.getAccountbanksInfoShowParameter(filter);
                    } else {
                        msg = ResManager.loadKDString("请先维护银行信息", "TradeBillTplEdit_9", "tmc-cdm-formplugin", new Object[0]);
                    }
                    break;
                case "bos_user":
                    // For a user, the picker opens only if er_payeer holds at least one record
                    // whose payer.id equals this user's key.
                    isExists = TmcDataServiceHelper.exists("er_payeer", new QFilter[]{new QFilter("payer.id", "in", payerId)});
                    if (isExists) {
                        lsp = ListConstructorHelper.getErPayeerAcctShowParameter(payerId);
                    } else {
                        msg = ResManager.loadKDString("请先维护职员收款信息", "TradeBillTplEdit_10", "tmc-cdm-formplugin", new Object[0]);
                    }
                    break;
                case "other":
                    // A null parameter means nothing opens and, with msg still empty, no tip is
                    // shown either.
                    lsp = null;
                    break;
                default:
                    break;
            }

            // A message takes precedence over opening the picker and is shown for 2000
            // milliseconds.
            if (!EmptyUtil.isEmpty(msg)) {
                this.getView().showTipNotification(msg, 2000);
            } else if (lsp != null) {
                // The action id travels with the close callback, so the returned selection can be
                // matched to the endorsee, pledgee or interest-payer party that opened it.
                String actionId = null;
                if (isEndorse) {
                    actionId = "payerBank";
                } else if (isPledge) {
                    actionId = "pledgeBank";
                } else if (isAgreeInterest) {
                    actionId = "agreepayinterest";
                }

                CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
                lsp.setCloseCallBack(closeCallBack);
                this.getView().showForm(lsp);
            }

        }
    }

    private void calcDiscAmt() {
        // The helper computes the discount amount from the whole bill entity, so it must run after
        // the fields it reads are set.
        this.getModel().setValue("discamt", TradeBillAmountHelper.calcDiscAmt((DynamicObject)this.getModel().getDataEntity(true)));
    }

    /**
     * Zeroes owndiscountinterest and payinteramount_bank only when they hold a non-zero value, so
     * null or zero fields are not written again. compareTo is used so that 0.00 counts as zero
     * too.
     */
    private void clearBankAmt() {
        BigDecimal owndiscountinterest = (BigDecimal)this.getModel().getValue("owndiscountinterest");
        BigDecimal payinteramount_bank = (BigDecimal)this.getModel().getValue("payinteramount_bank");
        if (null != owndiscountinterest && BigDecimal.ZERO.compareTo(owndiscountinterest) != 0) {
            this.skipPropChange = true;
            this.getModel().setValue("owndiscountinterest", 0);
        }

        if (null != payinteramount_bank && BigDecimal.ZERO.compareTo(payinteramount_bank) != 0) {
            this.skipPropChange = true;
            this.getModel().setValue("payinteramount_bank", 0);
        }

    }

    private void calcDiscountInterest() {
        boolean ispaybyagree = this.getModel().getDataEntity().getBoolean("ispaybyagree");
        Map<String, BigDecimal> stringBigDecimalMap = TradeBillAmountHelper.calcDiscountInterest((DynamicObject)this.getModel().getDataEntity(true));
        // Keys missing from the helper's map default to zero, so the sums below never add a null.
        BigDecimal interest = (BigDecimal)stringBigDecimalMap.getOrDefault("discount_interest", BigDecimal.ZERO);
        BigDecimal payinterestamount = (BigDecimal)stringBigDecimalMap.getOrDefault("payinterestamount", BigDecimal.ZERO);
        BigDecimal roughly_interest = (BigDecimal)stringBigDecimalMap.getOrDefault("roughly_interest", BigDecimal.ZERO);
        // payinterestamount is written back only when interest is paid by agreement. The total
        // below always includes the map's payinterestamount, which is zero when the key is
        // missing.
        if (ispaybyagree) {
            setValWithoutPropChgEvt(this.getView(), this.getModel(), "payinterestamount", payinterestamount);
        }

        setValWithoutPropChgEvt(this.getView(), this.getModel(), "discount_interest", interest);
        // Example: discount_interest 100 and payinterestamount 20 give alldiscountinterest 120.
        // Unlike the two fields above, this field and roughly_interest go through plain setValue.
        this.getModel().setValue("alldiscountinterest", interest.add(payinterestamount));
        this.getModel().setValue("roughly_interest", roughly_interest);
    }

    private void calcCollection() {
        // The collection amount is derived by the helper from the whole bill entity and written to
        // the collection field.
        this.getModel().setValue("collection", TradeBillAmountHelper.calcCollection((DynamicObject)this.getModel().getDataEntity(true)));
    }

    private void verifyPoundage() {
        IDataModel model = this.getModel();
        DynamicObject tradeBill = (DynamicObject)model.getDataEntity(true);
        BigDecimal sumAmt = tradeBill.getBigDecimal("amount");
        BigDecimal poundage = tradeBill.getBigDecimal("poundage");
        // A zero or null poundage skips every check. Values are compared as floats after the zero
        // test.
        if (poundage != null && poundage.floatValue() != 0.0F) {
            if (sumAmt != null && sumAmt.floatValue() != 0.0F) {
                // Example: total amount 1000 and poundage 1200 show the tip and reset poundage to
                // 0. A poundage of 1000 is accepted.
                if (poundage.floatValue() > sumAmt.floatValue()) {
                    this.getView().showTipNotification(ResManager.loadKDString("手续费金额不能超过合计金额。", "CdmBizResource_76", "tmc-cdm-formplugin", new Object[0]), 2000);
                    model.setValue("poundage", BigDecimal.ZERO);
                }

            } else {
                // A non-zero poundage with a zero or null total means no bills are selected yet,
                // so the poundage is reset to zero.
                this.getView().showTipNotification(ResManager.loadKDString("填写手续费前，请先选票。", "CdmBizResource_77", "tmc-cdm-formplugin", new Object[0]), 2000);
                model.setValue("poundage", BigDecimal.ZERO);
            }
        }
    }

    /**
     * Gathers the currency keys and acceptor names of the bills referenced by the entry rows. Rows
     * without a draftbill are skipped, so a currency or acceptor name is only read from a row that
     * holds a bill.
     */
    private void initFeilds() {
        DynamicObject tradeBill = (DynamicObject)this.getModel().getDataEntity(true);
        Set<Object> currencyIds = new HashSet<>();
        Set<Object> recBodyNames = new HashSet<>();
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        if (!EmptyUtil.isEmpty(entrys)) {
            entrys.stream().filter((o) -> {
                return !EmptyUtil.isEmpty(o.getDynamicObject("draftbill"));
            }).forEach((v) -> {
                currencyIds.add(v.getDynamicObject("draftbill").getDynamicObject("currency").getPkValue());
            });
            entrys.stream().filter((o) -> {
                return !EmptyUtil.isEmpty(o.getDynamicObject("draftbill"));
            }).forEach((v) -> {
                recBodyNames.add(v.getDynamicObject("draftbill").getString("acceptername"));
            });
        }

        // Exactly one distinct currency is copied to the header. For example, two bills in
        // different currencies give a set of size 2, which shows the tip and clears the currency.
        // No bills at all clear it silently.
        if (currencyIds.size() == 1) {
            this.getModel().setValue("currency", currencyIds.iterator().next());
        } else {
            if (currencyIds.size() > 1) {
                this.getView().showTipNotification((new CdmBizResource()).getTipCurrencyDiff());
            }

            this.getModel().setValue("currency", (Object)null);
        }

        String tradeType = this.getModel().getDataEntity(true).getString("tradetype");
        DynamicObject draftType = this.getModel().getDataEntity(true).getDynamicObject("drafttype");
        if (null != draftType) {
            String setTlementType = draftType.getString("settlementtype");
            // For a collect trade on a business-settlement draft type, recbodyname is cleared
            // unless every bill shares one acceptor name. An empty entry list, with a set size of
            // 0, also clears it.
            if (DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType) && SettleMentTypeEnum.BUSINESS.getValue().equals(setTlementType) && recBodyNames.size() != 1) {
                this.getModel().setValue("recbodyname", (Object)null);
            }
        }

    }

    private void showRecBody() {
        IFormView view = this.getView();
        DynamicObject draftType = (DynamicObject)this.getModel().getDataEntity(true).getDynamicObject("drafttype");
        String tradeType = this.getModel().getDataEntity(true).getString("tradetype");
        boolean isShow;
        // Without a draft type, both receiving-body fields are hidden, whatever the trade type.
        if (EmptyUtil.isEmpty(draftType)) {
            view.setVisible(Boolean.FALSE, new String[]{"recbody", "recbodyname"});
        } else {
            isShow = false;
            // Trade types other than collect, discount, trusteeship and pay-interest leave both
            // fields enabled but hidden.
            if (!DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType) && !DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) && !DraftTradeTypeEnum.TRUSTEESHIP.getValue().equals(tradeType) && !DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
                view.setEnable(Boolean.TRUE, new String[]{"recbody", "recbodyname"});
                view.setVisible(isShow, new String[]{"recbody"});
                view.setVisible(isShow, new String[]{"recbodyname"});
            } else {
                view.setVisible(Boolean.TRUE, new String[]{"recbody"});
                view.setVisible(Boolean.FALSE, new String[]{"recbodyname"});
                BasedataEdit recbody;
                // recbody is mandatory for collect, trusteeship and pay-interest. For discount,
                // the agreement flags decide the mandatory fields instead.
                if (!DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                    recbody = (BasedataEdit)view.getControl("recbody");
                    recbody.setMustInput(Boolean.TRUE);
                } else {
                    this.setMustByIsPayByAgree();
                }

                // Pay-interest trades also require a bank account.
                if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
                    recbody = (BasedataEdit)view.getControl("bankaccount");
                    recbody.setMustInput(Boolean.TRUE);
                }

                TextEdit recbodyName = (TextEdit)view.getControl("recbodyname");
                recbodyName.setMustInput(Boolean.FALSE);
            }
        }

    }

    private void setMustByIsPayByAgree() {
        IFormView view = this.getView();
        // Reads the current values without forcing a full entity load. The mandatory flags below
        // follow them each time this method runs.
        boolean isPayByAgree = this.getModel().getDataEntity().getBoolean("ispaybyagree");
        String agreepayertypeStr = this.getModel().getDataEntity().getString("agreepayertype");
        boolean isEditdiscountentry = this.getModel().getDataEntity().getBoolean("iseditdiscountentry");
        boolean isHideDiscountEntryPanel = "other".equals(agreepayertypeStr);
        BasedataEdit payerofinterest = (BasedataEdit)view.getControl("payerofinterest");
        TextEdit payerofinterestname = (TextEdit)view.getControl("payerofinterestname");
        DecimalEdit agreerate = (DecimalEdit)view.getControl("agreerate");
        ComboEdit agreepayertype = (ComboEdit)view.getControl("agreepayertype");
        BasedataEdit payinteropenbank = (BasedataEdit)view.getControl("payinteropenbank");
        AmountEdit payinterestamount = (AmountEdit)view.getControl("payinterestamount");
        AmountEdit dis_payinterestamount = (AmountEdit)view.getControl("dis_payinterestamount");
        // agreerate and payinterestamount are mandatory exactly when interest is paid by
        // agreement. dis_payinterestamount additionally needs iseditdiscountentry, so either flag
        // being false makes it optional.
        agreerate.setMustInput(isPayByAgree);
        payinterestamount.setMustInput(isPayByAgree);
        dis_payinterestamount.setMustInput(isPayByAgree && isEditdiscountentry);
    }

    private void sumDraftAmtAndCount() {
        // The helper returns the bill count in item1 and the summed amount in item2.
        Tuple<Integer, BigDecimal> totalAmountAndCount = TradeBillAmountHelper.sumDraftAmtAndCount((DynamicObject)this.getModel().getDataEntity(true));
        int count = (Integer)totalAmountAndCount.item1;
        BigDecimal totalAmount = (BigDecimal)totalAmountAndCount.item2;
        // With no bills left, the draft type is cleared. The amount and count fields are still
        // written, so the totals reflect the empty selection.
        if (0 == count) {
            this.getModel().setValue("drafttype", (Object)null);
        }

        this.getModel().setValue("amount", totalAmount);
        this.getModel().setValue("draftcount", count);
    }
}
