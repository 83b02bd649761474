/*
 * Drives a draft trade bill edit form through its data model and view. It switches the pledgee and
 * pledgee account fields between base-data pickers and free-text inputs according to the pledgee
 * type, and sets their required flags for electronic drafts. It maps each trade type to the draft
 * statuses it may start from. It builds a credit limit request from bill fields before the credit
 * limit picker opens, and copies matching credit usage records into the credit currency and amount
 * fields. For endorsements it fills the counterparty account name from bank records or the
 * endorsee text. For redeem bills it limits the draft type list to business settlement types.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.bean.CreditLimitUseBean;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.BankAccountHelper;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * Every method reads and writes the current bill only through getModel() and getView(), so the
 * methods share no state of their own beyond that form model.
 */
public class TradeBillTplEdit extends AbstractTmcBillEdit {

    /**设置质权人相关*/
    private void setPledgeeor() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // When the pledgee type is empty, the whole method does nothing, so visibility and
        // required flags keep their earlier state.
        String pledgeeType = ((String)model.getDataEntity().getString("pledgeetype"));
        if (EmptyUtil.isNoEmpty(pledgeeType)) {
            // Clears the account before the type switch so that an account chosen under the
            // previous pledgee type cannot remain. The new type is also copied into
            // pledgeetypebase.
            model.setValue("pledgeeaccount", null);
            model.setValue("pledgeetypebase", pledgeeType);
            getModel().setValue("pledgeeaccounttext", 0);
            // Financial institutions and OTHER take a free-text account. bd_finorginfo still picks
            // the pledgee from base data, while OTHER types the pledgee as text.
            if (PayeeTypeEnum.OTHER.getValue().equals(pledgeeType) || pledgeeType.equals("bd_finorginfo")) {
                if (pledgeeType.equals("bd_finorginfo")) {
                    view.setVisible(Boolean.FALSE, new String[] {"pledgeetext"});
                    view.setVisible(Boolean.TRUE, new String[] {"pledgeebase"});
                    this.setPledgeeByType(true, false);
                } else {
                    view.setVisible(Boolean.TRUE, new String[] {"pledgeetext"});
                    view.setVisible(Boolean.FALSE, new String[] {"pledgeebase"});
                    this.setPledgeeByType(false, true);
                }
                view.setVisible(Boolean.TRUE, new String[] {"pledgeeaccounttext"});
                view.setVisible(Boolean.FALSE, new String[] {"pledgeeaccount"});
            } else {
                // Every remaining pledgee type uses the base-data pledgee and the base-data
                // account, and hides both text fields.
                view.setVisible(Boolean.TRUE, new String[] {"pledgeebase"});
                view.setVisible(Boolean.TRUE, new String[] {"pledgeeaccount"});
                view.setVisible(Boolean.FALSE, new String[] {"pledgeetext"});
                view.setVisible(Boolean.FALSE, new String[] {"pledgeeaccounttext"});
                this.setPledgeeByType(true, false);
            }
            // Required-input rules apply only to electronic drafts. With no draft type, or a paper
            // medium, the required flags are left as they were.
            DynamicObject draftBillType = (DynamicObject)getModel().getValue("drafttype");
            if (null != draftBillType
                && Objects.equals(draftBillType.get("billmedium"), BillMediumEnum.ELECTRIC.getValue())) {
                boolean isOther = "other".equals(pledgeeType);
                if (pledgeeType.equals("bd_finorginfo") || "other".equals(pledgeeType)) {
                    // For bd_finorginfo and other, the text account becomes required. For every
                    // other type, the base-data account is required. The opening bank is required
                    // in both cases.
                    this.setPledgeAccountBankMustInput(false, true, true, isOther);
                } else {
                    this.setPledgeAccountBankMustInput(true, false, true, isOther);
                }
            }
        }
    }

    private void setPledgeeByType(boolean base, boolean text) {
    }

    /**质权人账号银行必录及相关字段的设置*/
    private void setPledgeAccountBankMustInput(boolean isAccountBase, boolean isAccountTxt, boolean isOpenBank,
        boolean isOther) {
        // Applies the three required flags directly to the pledgee account, account text and
        // opening bank controls. isOther then picks text or base handling of the pledgee itself.
        TextEdit pledgeeCountBase = this.getControl("pledgeeaccount");
        pledgeeCountBase.setMustInput(isAccountBase);
        TextEdit pledgeAccountTxt = this.getControl("pledgeeaccounttext");
        pledgeAccountTxt.setMustInput(isAccountTxt);
        BasedataEdit pledgeeopenbankBase = this.getControl("pledgeeopenbank");
        pledgeeopenbankBase.setMustInput(isOpenBank);
        if (isOther) {
            this.setPledgeeByType(false, true);
        } else {
            this.setPledgeeByType(true, false);
        }
    }

    /**
     * Lists the draft statuses a trade type may operate on. For example, collect accepts
     * registered, collocated and pledged drafts, and rlspledge accepts only pledged ones. An
     * unknown type gets an empty array, so no status qualifies. tradeType must not be null,
     * because a switch on a null String throws NullPointerException.
     */
    private String[] getOperableStatus(String tradeType) {
        switch (tradeType) {
            case "endorse":
            case "discount":
            case "pledge":
                return new String[] {"registered", "collocated"};
            case "collect":
                return new String[] {"registered", "collocated", "pledged"};
            case "trusteeship":
            case "refund":
            case "payinterest":
            case "payoff":
            case "billsplit":
                return new String[] {"registered"};
            case "rlspledge":
                return new String[] {"pledged"};
            case "retrieve":
                return new String[] {"collocated"};
            case "redeem":
                return new String[] {"registered"};
            default:
                return new String[0];
        }
    }

    /**信用额度点击事件*/
    private void creditlimitClick() {
        // The listener runs each time the user opens the credit limit picker, not once, so the
        // request always reflects the current bill values.
        BasedataEdit creditLimitEdit = (BasedataEdit)this.getControl("creditlimited");
        if (EmptyUtil.isNoEmpty(creditLimitEdit)) {
            creditLimitEdit.addBeforeF7SelectListener(evt -> {
                // Any non-empty validation text shows as an error and cancels the picker, so no
                // credit limit can be chosen until amount, receiving body and currency are filled.
                String message = this.creditLimitValidator();
                if (EmptyUtil.isNoEmpty(message)) {
                    this.getView().showErrorNotification(message);
                    evt.setCancel(true);
                } else {
                    CreditLimitUseBean useBean = new CreditLimitUseBean();
                    Long id = (Long)this.getModel().getValue("id");
                    // A bill with no id yet gets a newly generated one, written back to the model.
                    // The credit request then has a key for this bill, and a later save keeps the
                    // same id.
                    if (id == null || id.equals(0L)) {
                        id = DB.genLongId(this.getModel().getDataEntityType().getAlias());
                        this.getModel().setValue("id", id);
                    }
                    useBean.setPkId(id);
                    useBean.setBillNo((String)this.getModel().getValue("billno"));
                    // The entity name is fixed to cdm_drafttradebill, whatever entity this form
                    // edits.
                    useBean.setEntityName("cdm_drafttradebill");
                    useBean.setOrgId((Long)((DynamicObject)this.getModel().getValue("company")).getPkValue());
                    DynamicObject draweraccountDO = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("recbody");
                    useBean.setFinOrgId((Long)draweraccountDO.getPkValue());
                    useBean.setCurrencyId((Long)((DynamicObject)this.getModel().getValue("currency")).getPkValue());
                    // Credit type and credit variety are filled only when a draft type is set. The
                    // variety is the draft type's name.
                    DynamicObject draftbilltype =
                        (DynamicObject)this.getModel().getDataEntity().getDynamicObject("drafttype");
                    if (EmptyUtil.isNoEmpty(draftbilltype)) {
                        DynamicObject cresditTypeDy =
                            (DynamicObject)this.getModel().getDataEntity().getDynamicObject("credittype");
                        useBean.setCreditTypeId((Long)cresditTypeDy.getPkValue());
                        useBean.setCreditVariety(draftbilltype.getString("name"));
                    }
                    // Both the business amount and the maximum amount take the full bill amount.
                    useBean.setBizAmt((BigDecimal)this.getModel().getValue("amount"));
                    useBean.setMaxAmt((BigDecimal)this.getModel().getValue("amount"));
                    useBean.setStartDate((Date)this.getModel().getValue("bizdate"));
                    // The end date is the latest expiry among the entry drafts. With drafts
                    // expiring at two different dates, the later date becomes the end date.
                    DynamicObjectCollection entrys =
                        (DynamicObjectCollection)this.getModel().getDataEntity().getDynamicObjectCollection("entrys");
                    DynamicObject maxDateDy = entrys.stream().max(Comparator
                        .comparing(e -> e.getDynamicObject("draftbill").getDate("draftbillexpiredate"))).get();
                    useBean.setEndDate(maxDateDy.getDynamicObject("draftbill").getDate("draftbillexpiredate"));
                    // The request travels to the picker as custom parameter KEY_F7PARAM. The close
                    // callback is keyed creditlimited, so the picker's result comes back to this
                    // plugin under that action id.
                    FormShowParameter sp = evt.getFormShowParameter();
                    sp.setCustomParam("KEY_F7PARAM", useBean);
                    sp.setCloseCallBack(new CloseCallBack(this, "creditlimited"));
                }
            });
        }
    }

    private String creditLimitValidator() {
        // Messages are appended in the order amount, receiving body, currency, with no separator.
        // An empty result means the bill passed all checks.
        StringBuilder message = new StringBuilder();
        // An amount of zero counts as missing, since 0.00 compareTo ZERO returns 0.
        if (EmptyUtil.isEmpty(this.getModel().getValue("amount"))
            || ((BigDecimal)this.getModel().getValue("amount")).compareTo(BigDecimal.ZERO) == 0) {
            message.append(new CdmBizResource().getTbAmountChecknull());
        }
        if (EmptyUtil.isEmpty(this.getModel().getValue("recbody"))) {
            message.append(new CdmBizResource().getTbRecBodyChecknull());
        }
        if (this.getModel().getValue("currency") == null) {
            message.append(new CdmBizResource().getPbCurrencyChecknull());
        }
        return message.toString();
    }

    /**加载信用额度使用记录*/
    private void loadCreditUse(Long sourceBillId, boolean isDiscount) {
        // With no source bill id there is nothing to match, so the credit fields stay unchanged.
        if (EmptyUtil.isEmpty(sourceBillId)) {
            return;
        }
        String sourceStr = (String)getModel().getValue("source");
        // Matches usage records of the source bill that are not released (isrelease "0") and whose
        // credit limit is not closed.
        QFilter source_qFilter = new QFilter("sourcebillid", "=", sourceBillId);
        QFilter isrele_qFilter = new QFilter("isrelease", "=", "0");
        QFilter isclose_qFilter = new QFilter("creditlimit.isclose", "=", false);
        DynamicObject[] creditUses = TmcDataServiceHelper.load("cfm_credituse",
            "sourcebillentryid, currency, realamt",
            new QFilter[] {source_qFilter, isrele_qFilter, isclose_qFilter});
        // Only the first matching record is used. Its currency id and real amount go into the
        // credit currency and credit amount fields.
        if (EmptyUtil.isNoEmpty(creditUses)) {
            DynamicObject creditUs = creditUses[0];
            Long currency = creditUs.getDynamicObject("currency").getLong("id");
            BigDecimal realamt = creditUs.getBigDecimal("realamt");
            this.getModel().setValue("creditcurrency", currency);
            this.getModel().setValue("amountofcredit", realamt);
        } else if (isDiscount) {
            // Discount bills created from a bizapply source get a second lookup keyed by the
            // model's own sourcebillid, using the same release and close filters.
            if ("bizapply".equals(sourceStr)) {
                long appsourceBillId = ((Long)getModel().getValue("sourcebillid")).longValue();
                creditUses = TmcDataServiceHelper.load("cfm_credituse", "sourcebillentryid,currency,realamt",
                    new QFilter[] {new QFilter("sourcebillid", "=", appsourceBillId), isrele_qFilter, isclose_qFilter});
                if (EmptyUtil.isNoEmpty(creditUses)) {
                    DynamicObject creditUs = creditUses[0];
                    Long currency = creditUs.getDynamicObject("currency").getLong("id");
                    BigDecimal realamt = creditUs.getBigDecimal("realamt");
                    this.getModel().setValue("creditcurrency", currency);
                    this.getModel().setValue("amountofcredit", realamt);
                }
            }
        }
    }

    /**设置对方账户名称*/
    public void setOppAccName(Object tradeTypeStr) {
        // Only endorsements pass the endorsee text as a fallback name. Any other trade type passes
        // null.
        String beendorsorName = null;
        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeTypeStr)) {
            beendorsorName = ((String)this.getModel().getDataEntity().getString("beendorsortext"));
        }
        this.setOppAccName(tradeTypeStr, beendorsorName);
    }

    public void setOppAccName(Object tradeTypeStr, String beendorsorName) {
        // Other trade types leave oppaccname untouched.
        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeTypeStr)) {
            // Cleared first, so a name from an earlier endorsee cannot survive when the new
            // lookups find nothing.
            this.getModel().setValue("oppaccname", null);
            String payeeTypeText = ((String)this.getModel().getDataEntity().getString("payeetypetext"));
            String bankAcct = (String)this.getModel().getDataEntity().getString("bankacct");
            // There are three routes by payee type. bos_org searches that organisation's bank
            // accounts. Supplier and customer use the endorsee's bank entries or a cas parameter.
            // Any other type relies only on the fallback below.
            if (!"bd_supplier".equals(payeeTypeText) && !"bd_customer".equals(payeeTypeText)) {
                if ("bos_org".equals(payeeTypeText)) {
                    DynamicObject beenDorSor =
                        (DynamicObject)this.getModel().getDataEntity().getDynamicObject("beendorsor");
                    if (EmptyUtil.isNoEmpty(beenDorSor)) {
                        // Narrows to the entered account number when one is given. Otherwise the
                        // first normal-status account of the organisation supplies the name.
                        QFilter accountBankFilter = new QFilter("company", "in", beenDorSor.getPkValue())
                            .and(BankAccountHelper.getNormalBankStatusFilter());
                        if (StringUtils.isNotEmpty(bankAcct)) {
                            accountBankFilter.and(new QFilter("bankaccountnumber", "=", bankAcct));
                        }
                        DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
                            "bankaccountnumber,bank,acctname", new QFilter[] {accountBankFilter});
                        if (!EmptyUtil.isEmpty(bankAccts)) {
                            this.getModel().setValue("oppaccname", (String)bankAccts[0].getString("acctname"));
                        }
                    }
                }
            } else {
                DynamicObject beenDorSor =
                    (DynamicObject)this.getModel().getDataEntity().getDynamicObject("beendorsor");
                if (EmptyUtil.isNoEmpty(beenDorSor)) {
                    // Reloads the endorsee by id and entity name to read its entry_bank rows.
                    DynamicObject beendorsor =
                        TmcDataServiceHelper.loadSingle(beenDorSor.getPkValue(), beenDorSor.getDataEntityType().getName());
                    DynamicObjectCollection banks = beendorsor.getDynamicObjectCollection("entry_bank");
                    // For internal business units, parameter cs126 of the bill's company decides
                    // the source. 1 searches bank accounts by the entered number, and 2 uses the
                    // endorsee's own bank entries. Any other value sets no name.
                    boolean isInnerOrg = BaseDataHelper.isExistInternalBusinessUnit(beendorsor);
                    if (isInnerOrg) {
                        long orgId = ((DynamicObject)this.getModel().getValue("company")).getLong("id");
                        AppParam appParam =
                            new AppParam((String)null, AppMetadataCache.getAppInfo("cas").getId(), "08", orgId, 0L, 0L);
                        String cs126 = (String)SystemParamServiceHelper.getAppParameter(appParam, "cs126");
                        if ("1".equals(cs126) && StringUtils.isNotEmpty(bankAcct)) {
                            QFilter accountBankFilter = new QFilter("bankaccountnumber", "=", bankAcct);
                            accountBankFilter.and(BankAccountHelper.getNormalBankStatusFilter());
                            DynamicObject[] bankAccts = TmcDataServiceHelper.load("bd_accountbanks",
                                "bankaccountnumber,acctname", new QFilter[] {accountBankFilter});
                            if (!EmptyUtil.isEmpty(bankAccts)) {
                                this.getModel().setValue("oppaccname", (String)bankAccts[0].getString("acctname"));
                            }
                        } else if ("2".equals(cs126) && EmptyUtil.isNoEmpty(banks)) {
                            Optional<DynamicObject> bankEntry =
                                banks.stream().filter(o -> o.getString("bankaccount").equals(bankAcct)).findFirst();
                            String accountName = bankEntry.isPresent() ? bankEntry.get().getString("accountname") : "";
                            if (EmptyUtil.isNoEmpty(accountName)) {
                                this.getModel().setValue("oppaccname", accountName);
                            }
                        }
                    } else if (EmptyUtil.isNoEmpty(banks)) {
                        Optional<DynamicObject> bankEntry =
                            banks.stream().filter(o -> o.getString("bankaccount").equals(bankAcct)).findFirst();
                        String accountName = bankEntry.isPresent() ? bankEntry.get().getString("accountname") : "";
                        if (EmptyUtil.isNoEmpty(accountName)) {
                            this.getModel().setValue("oppaccname", accountName);
                        }
                    }
                }
            }
            // If every lookup failed, the endorsee text becomes the name. For example, a bos_org
            // endorsee with no normal-status account gets the name from beendorsortext.
            Object oppAccName = this.getModel().getValue("oppaccname");
            if (EmptyUtil.isEmpty(oppAccName) && EmptyUtil.isNoEmpty(beendorsorName)) {
                this.getModel().setValue("oppaccname", beendorsorName);
            }
        }
    }

    private void addBillTypeF7Listener() {
        // Forms without a drafttype property skip the listener, so the same plugin also serves
        // forms that lack that field.
        if (this.getModel().getProperty("drafttype") == null) {
            return;
        }
        String tradeType = (String)this.getModel().getValue("tradetype");
        if (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
            BasedataEdit draftTypeControl = (BasedataEdit)getControl("drafttype");
            draftTypeControl.addBeforeF7SelectListener(event -> {
                ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
                List<QFilter> qfilter = showParameter.getListFilterParameter().getQFilters();
                // Appends to the picker's existing filters rather than replacing them, so only
                // draft types with business settlement type are listed for redeem bills.
                qfilter.add(new QFilter("settlementtype", "=", SettleMentTypeEnum.BUSINESS.getValue()));
            });
        }
    }
}
