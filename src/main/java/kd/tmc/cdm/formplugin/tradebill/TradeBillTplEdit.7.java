/*
 * Handles the results that child dialogs hand back to a draft trade bill edit form, choosing a
 * branch by the callback's action id. For draft selection it checks the chosen drafts against the
 * trade type, a company parameter and unpaid payment bills. It then clears split fields and
 * refills the entries. For bank pickers it finds an account number from the counterparty's type
 * and writes it to the field that matches the picker. Credit-limit results are taken only when the
 * amounts agree. A business finish date is stored in its own transaction before callDraftSave runs
 * the save operation and refreshes the view.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.bean.CreditLimitF7ResBean;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * Trade bill template edit form. Handles closed-callback results: selecting drafts for a
 * trade bill, bank account pickers, credit limit occupation and the business finish date,
 * followed by a draft save.
 */
public class TradeBillTplEdit extends AbstractTmcBillEdit {

    /**
     * Shared logger; the finish-date branch and callDraftSave use it to record the returned date
     * and any save failure.
     */
    private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);

    /**
     * 需要校验关联付款单的交易类型
     */
    private static final List<String> payBillTradeKeyList = Arrays.asList(new String[]{DraftTradeTypeEnum.PAYOFF.getValue(),
            DraftTradeTypeEnum.PAYINTEREST.getValue(), DraftTradeTypeEnum.REFUND.getValue()});

    /**
     * 是否已设置银行
     */
    private static boolean isSetbank = false;


    /**
     * Routes on the action id, which must be non-null because equals is called on it.
     * "selectdraft" is tested first and does not check returnData for null, while the bank-picker
     * branch needs non-null return data. Action ids that match no branch fall through with only
     * the base handling done.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Runs the base edit form's callback handling before this form's own branches.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        IDataModel model = this.getModel();
        // Draft selection: the returned list rows are the drafts the user ticked.
        if (actionId.equals("selectdraft")) {
            //获取汇票表单的勾选行
            ListSelectedRowCollection rows = (ListSelectedRowCollection) returnData;
            // An empty selection leaves the model untouched.
            if (EmptyUtil.isEmpty(rows)) {
                return;
            }
            //获取交易类型字段
            Object tradeType = getModel().getValue("tradetype");
            List<Long> pks = new ArrayList<>();
            Set<Long> draftBillIdSetFromDb = new HashSet<>(16);
            DynamicObject tradeBillDy = getModel().getDataEntity(true);
            long tradeBillId = tradeBillDy.getLong("id");
            // Only a bill that already has an id is read back from the database to learn which
            // drafts its saved entries hold.
            if (EmptyUtil.isNoEmpty(Long.valueOf(tradeBillId))) {
                DynamicObjectCollection tradeBillDyFromDb = QueryServiceHelper.query(tradeBillDy.getDataEntityType().getName(),
                        "entrys,entrys.draftbill", new QFilter[]{new QFilter("id", "=", Long.valueOf(tradeBillId))});
                if (EmptyUtil.isNoEmpty(tradeBillDyFromDb)) {
                    // The query gives one row per saved entry, so this set gathers every draft id
                    // the stored bill references.
                    draftBillIdSetFromDb = tradeBillDyFromDb.stream().map(e -> e.getLong("entrys.draftbill")).collect(Collectors.toSet());
                    DynamicObjectCollection entrys = model.getEntryEntity("entrys");
                    if (!EmptyUtil.isEmpty(entrys)) {
                        // Removes drafts still present in the grid, so the set keeps only drafts
                        // that were saved but since deleted from the entries. Example: saved
                        // {1,2,3}, grid {1,2}, set becomes {3}.
                        Set<Long> entryDraftIdSet = new HashSet<>(16);
                        entrys.stream().filter(v -> !EmptyUtil.isEmpty(v.getDynamicObject("draftbill"))).forEach(v -> entryDraftIdSet.add(v.getDynamicObject("draftbill").getLong("id")));
                        if (EmptyUtil.isNoEmpty(entryDraftIdSet)) {
                            // 移除当前分录中已有的票据
                            entryDraftIdSet.forEach(draftBillIdSetFromDb::remove);
                        }
                    }
                }
            }
            // Effectively final copy so the lambda below can read it.
            Set<Long> finalDraftBillIdSetFromDb = draftBillIdSetFromDb;

            // Rows without a primary key are skipped; the rest are cast to Long, so keys are
            // assumed to be Long.
            rows.stream().filter(o -> EmptyUtil.isNoEmpty((Object) o.getPrimaryKeyValue())).forEach(v -> pks.add((Long) v.getPrimaryKeyValue()));
            // Selected drafts that were saved on this bill and removed from the grid. With the set
            // {3} above, selecting 3 and 4 gives pks [3,4] and repeatDraftIdSet {3}.
            Set<Long> repeatDraftIdSet = new HashSet<>(16);
            rows.stream().filter(o -> EmptyUtil.isNoEmpty((Object) o.getPrimaryKeyValue()) && finalDraftBillIdSetFromDb.contains((Long) o.getPrimaryKeyValue()))
                    .forEach(v -> repeatDraftIdSet.add((Long) v.getPrimaryKeyValue()));

            //票据拆分选择多张不允许
            if ("billsplit".equals(tradeType) && rows.size() > 1) {
                // Bill split accepts a single row; the size counts every returned row, including
                // ones without a key.
                throw new KDBizException(ResManager.loadKDString("票据拆分只能选择一条票据",
                        "TradeBillTplEdit_24", "tmc-cdm-formplugin", new Object[0]));
            }
			//若交易类型为背书，贴现，托收，质押，拆分时，请用参数控制未经押款操作的票据不允许后续直接操作
			List<String> tradeTypeList = Arrays.asList("endorse", "discount", "collect", "pledge", "billsplit", "trusteeship");
			// tradeType must be non-null here because toString is called on it; the check runs
			// only when at least one key was collected.
			if (tradeTypeList.contains(tradeType.toString()) && EmptyUtil.isNoEmpty(pks)) {
	            long companyId = ((DynamicObject) getModel().getValue("company")).getLong("id");
	            String appId = AppMetadataCache.getAppInfo("cdm").getId();
	            // Reads the boolean parameter of the cdm application for the bill's company, so
	            // the rule can differ per company.
	            boolean isneedrecfirst = TmcParameterHelper.getAppBoolParameter(appId, companyId, "isneedrecfirst");
	            //请用参数控制，未经押款操作的票据不允许后续操作。
	            if (isneedrecfirst) {
					//只对收票生效
					DynamicObjectCollection recDraftBillColl = QueryServiceHelper.query("cdm_draftbillf7", "id,billno", new QFilter[]{new QFilter("id", "in", pks), new QFilter("rptype", "=", "receivebill"), new QFilter("eassrcid", "=", " "), new QFilter("isinit", "=", "0")});
					// Only received, non-initial drafts matching the given eassrcid value are
					// passed on; the helper builds an error text from their ids and bill numbers.
					if (EmptyUtil.isNoEmpty(recDraftBillColl)) {
						// Keys are draft ids from an id filter, so each appears once and toMap
						// does not meet a duplicate key.
						Map<Long, String> draftIdAndBillnoMap = recDraftBillColl.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e.getString("billno")));
						Set<Long> draftIdSet = draftIdAndBillnoMap.keySet();
						String needPreRecButNotErrorMsg = DraftHelper.getNeedPreRecButNotErrorMsg(draftIdAndBillnoMap, draftIdSet);
						//若有错误信息则不允许继续操作
						if (EmptyUtil.isNoEmpty(needPreRecButNotErrorMsg)) {
							// A non-empty message aborts the whole selection before any entry is
							// filled.
							throw new KDBizException(needPreRecButNotErrorMsg);
						}
					}
				}
			}

            //选择的票据是否关联已存在的付款单
            if (payBillTradeKeyList.contains(tradeType)) {

                //判断如果是收票，则不判断付款单
                String rptypeStr = (String) this.getModel().getValue("rptype");
                // The payment bill check is skipped for the receive direction; the comparison
                // ignores case, and a null rptype still goes through the check.
                if (!"receivebill".equalsIgnoreCase(rptypeStr)) {
                    Set<String> draftbillnoSet = new HashSet<>();
                    // Matches payment bills whose draftbill multi-select base data holds any
                    // selected draft.
                    QFilter qFilter = new QFilter("draftbill.fbasedataid", "in", pks);
                    // Bills already in the paid status are ignored, so only payment bills not yet
                    // paid block the selection.
                    QFilter qFilter1 = new QFilter("billstatus", "!=", BillStatusEnum.PAYED.getValue());
                    DynamicObject[] payObjs = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill", new QFilter[]{qFilter, qFilter1});
                    if (EmptyUtil.isNoEmpty(payObjs)) {
                        for (DynamicObject payObj : payObjs) {
                            DynamicObjectCollection draftbillColl = payObj.getDynamicObjectCollection("draftbill");
                            for (DynamicObject draftbill : draftbillColl) {
                                DynamicObject fbasedataid = draftbill.getDynamicObject("fbasedataid");
                                // A payment bill can list other drafts too, so only drafts that
                                // were selected here are reported.
                                if (fbasedataid != null && pks.contains(fbasedataid.getLong("id"))) {
                                    String draftbillno = fbasedataid.getString("draftbillno");
                                    draftbillnoSet.add(draftbillno);
                                }
                            }
                        }
                    }

                    // Any match aborts with the draft numbers listed in the message.
                    if (EmptyUtil.isNoEmpty(draftbillnoSet)) {
                        //此票据已经关联了未付款的付款单，不能操作。
                        throw new KDBizException(String.format(ResManager.loadKDString("所选票据 %s 已经关联了未付款的付款单!",
                                 "TradeBillTplEdit_24_1", "tmc-cdm-formplugin", new Object[0]), draftbillnoSet.toString()));
                    }
                }
            }
            //贴现个性化，触发自动计算贴息天数
            if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) &&
                    !getModel().getDataEntity().getBoolean("iseditdiscountentry")) {
                // For discount, when the discount entry has not been edited by hand, discount_days
                // is recalculated from the returned rows.
                Integer discountDay = TradeBillWorkcalendarHelper.getDiscountDayScountentryOff(model, returnData);
                model.setValue("discount_days", discountDay);
            }
            // Stays false for every trade type but bill split.
            boolean isEqualSplit = false;
            if ("billsplit".equals(tradeType)) {
                // Bill split clears the entries, header totals, bank account, receiver and
                // sub-entries first, so nothing from an earlier selection is left before the
                // refill.
                model.deleteEntryData("entrys");
                model.setValue("bankaccount", null);
                model.setValue("recbody", null);
                model.setValue("recbodyname", null);
                model.setValue("currency", null);
                model.setValue("amount", null);
                model.setValue("draftcount", null);
                model.deleteEntryData("subentrys");
                isEqualSplit = (Boolean) getModel().getValue("isequalsplit");
            }
            // Fills entries for the collected keys, passing the reselected drafts, and then runs
            // the split-data and count steps.
            batchFillEntry(pks, isEqualSplit, repeatDraftIdSet);
            fillSplitBillData();
            calculateDraftBillCount();
        } else if (returnData != null && ("payerBank".equals(actionId) || "pledgeBank".equals(actionId) || "agreepayinterest".equals(actionId))) {
            // Bank pickers: each action pairs a type field with a counterparty field. payerBank
            // uses payeetypetext and beendorsor, pledgeBank uses pledgeetype and pledgeebase, and
            // agreepayinterest uses agreepayertype and payerofinterest.
            ListSelectedRowCollection data = (ListSelectedRowCollection) returnData;
            String payeeTypeText = null;
            DynamicObject beendorsor = null;
            if ("payerBank".equals(actionId)) {
                payeeTypeText = this.getModel().getDataEntity().getString("payeetypetext");
                beendorsor = model.getDataEntity().getDynamicObject("beendorsor");
            } else if ("pledgeBank".equals(actionId)) {
                payeeTypeText = this.getModel().getDataEntity().getString("pledgeetype");
                beendorsor = model.getDataEntity().getDynamicObject("pledgeebase");
            } else {
                payeeTypeText = this.getModel().getDataEntity().getString("agreepayertype");
                beendorsor = model.getDataEntity().getDynamicObject("payerofinterest");
            }
            // Stays empty when the type matches none of the cases below, so the target field is
            // then set to an empty string.
            String bankAcct = "";
            if (payeeTypeText.equals("bd_supplier") || payeeTypeText.equals("bd_customer")) {
                // For suppliers and customers, the first selected entry key is the id of a row in
                // the counterparty's entry_bank.
                Object entryKey = data.getEntryPrimaryKeyValues()[0];
                DynamicObject internalOrg = BaseDataHelper.getInternalOrg(beendorsor);
                boolean isInternalOrg = BaseDataHelper.isInternalOrg(getModel().getDataEntity().getDynamicObject("company"));
                // The account comes from the entry_bank row unless the counterparty maps to an
                // internal org and the company is not internal. In that case the selected primary
                // key is a bd_accountbanks id.
                if (internalOrg != null) {
                    if (isInternalOrg) {
                        DynamicObject bank = TmcDataServiceHelper.loadSingle(beendorsor.getDataEntityType().getName(), "bankaccount,bank", new QFilter[]{new QFilter("entry_bank.id", "=", Long.valueOf(entryKey.toString()))});
                        if (!EmptyUtil.isEmpty(bank)) {
                            DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
                            if (!EmptyUtil.isEmpty(entryBank)) {
                                for (DynamicObject entry : entryBank) {
                                    // The row is matched with equals against the returned entry
                                    // key, so both must be of the same type for a hit.
                                    if (entry.getPkValue().equals(entryKey)) {
                                        bankAcct = entry.getString("bankaccount");
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // Uses the row's primary key, not the entry key, because here the picker
                        // listed bd_accountbanks records.
                        Object pkValue = data.getPrimaryKeyValues()[0];
                        DynamicObject bankAccount = TmcDataServiceHelper.loadSingle(pkValue, "bd_accountbanks");
                        bankAcct = bankAccount.getString("bankaccountnumber");
                    }
                } else {
                    DynamicObject bank = TmcDataServiceHelper.loadSingle(beendorsor.getDataEntityType().getName(), "bankaccount,bank", new QFilter[]{new QFilter("entry_bank.id", "=", Long.valueOf(entryKey.toString()))});
                    if (!EmptyUtil.isEmpty(bank)) {
                        DynamicObjectCollection entryBank = bank.getDynamicObjectCollection("entry_bank");
                        if (!EmptyUtil.isEmpty(entryBank)) {
                            for (DynamicObject entry : entryBank) {
                                if (entry.getPkValue().equals(entryKey)) {
                                    bankAcct = entry.getString("bankaccount");
                                    // Only the non-internal counterparty path also fills the bank
                                    // field and sets the static isSetbank flag.
                                    model.setValue("bank", entry.getDynamicObject("bank"));
                                    isSetbank = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (payeeTypeText.equals("bos_org")) {
                // Organisations pick from bd_accountbanks, whose bankaccountnumber is the account.
                Object pkValue = data.getPrimaryKeyValues()[0];
                DynamicObject bankAccount = TmcDataServiceHelper.loadSingle(pkValue, "bd_accountbanks");
                bankAcct = bankAccount.getString("bankaccountnumber");
            } else if (payeeTypeText.equals("bos_user")) {
                Object pkValue = data.getPrimaryKeyValues()[0];
                // Users pick from er_payeer, whose payeraccount is the account.
                DynamicObject erPayeer = TmcDataServiceHelper.loadSingle(pkValue, "er_payeer");
                bankAcct = erPayeer.getString("payeraccount");
            }
            // Writes the account to the field that belongs to the picker that was opened.
            if ("payerBank".equals(actionId)) {
                model.setValue("bankacct", bankAcct);
            } else if ("pledgeBank".equals(actionId)) {
                model.setValue("pledgeeaccount", bankAcct);
            } else {
                model.setValue("payinterbankaccount", bankAcct);
            }
        } else if (StringUtils.equals("creditlimited", actionId)) {
            // Credit limit results are handled only when they arrive as a JSON string.
            if (returnData instanceof String) {
                CreditLimitF7ResBean res = (CreditLimitF7ResBean) SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
                Long creditLimitId = res.getCreditLimitId();
                // compareTo ignores scale, so 100.00 and 100 count as equal. Any other difference
                // shows a tip and leaves all four fields unchanged.
                if (this.getModel().getDataEntity().getBigDecimal("amount").compareTo(res.getRealBizAmt()) != 0) {
                    ///提示：占用授信额度必须和票据合计金额相同，请重新占用授信。
                    this.getView().showTipNotification(
                            ResManager.loadKDString("占用授信额度必须和票据合计金额相同，请重新占用授信。",
                                    "DiscountApplyBillEdit_3_1", "tmc-cdm-formplugin", new Object[0]));
                    return;
                }
                // Stores the limit id, the real business amount, the target currency and the
                // exchanged amount taken from the result.
                this.getModel().setValue("creditlimited", creditLimitId);
                this.getModel().setValue("amount", res.getRealBizAmt());
                this.getModel().setValue("creditcurrency", res.getTargetCurrencyId());
                this.getModel().setValue("amountofcredit", res.getExchangeAmt());
            }
        }else if (StringUtils.equals("cdm_bizfinishdate_back", actionId)) {
              // Finish-date result; a null map skips both the store and the save.
              ParamMap dataMap = (ParamMap)returnData;
              if(dataMap!=null){
				  // Loads the stored trade bill with the form's current id.
				  QFilter qFilter1 = new QFilter("id", "in", getModel().getDataEntity().getLong("id"));
				  DynamicObject[] cdmPayBillList =  BusinessDataServiceHelper.load("cdm_drafttradebill", "id,bizfinishdate", new QFilter[]{qFilter1});
				  if(EmptyUtil.isNoEmpty(cdmPayBillList)){
				  	// The date goes both to the loaded record and to the form model.
				  	Date payDate = (Date) dataMap.get("finishdate");
					logger.info("is cdm_bizfinishdate_back payDate is:" + payDate);
					DynamicObject dynamicObject = cdmPayBillList[0];
					dynamicObject.set("bizfinishdate", payDate);
					getModel().setValue("bizfinishdate", payDate);
					// Saves in a new transaction apart from any enclosing one. Failures are only
					// logged, so callDraftSave still runs afterwards.
					try (TXHandle tx = TX.requiresNew()) {
						try {
							TmcDataServiceHelper.save(new DynamicObject[]{dynamicObject});
						} catch (Exception e) {
							logger.error("e:",e);
						}
					}
				}
				// Logs the model's date just before the save operation.
				Object value = getModel().getValue("bizfinishdate");
				logger.info("is cdm_bizfinishdate_back date is:" + value);
				callDraftSave();
              }
		}
	}
	/**
	 * Runs the drawbillsave operation on cdm_drafttradebill for the current bill id. A success
	 * notification appears only when the result reports success, and a thrown exception is shown
	 * as an error. The refresh in finally always reloads the form, whatever the outcome.
	 */
	private void callDraftSave() {
		OperateOption option = OperateOption.create();
		// Takes the id from the current data entity, which the finish-date branch has just updated
		// in the model.
		long draftTradeBillId = this.getModel().getDataEntity(true).getLong("id");
		OperationResult operationResult;
		try {
			operationResult = TmcOperateServiceHelper.execOperate("drawbillsave", "cdm_drafttradebill", new Object[]{Long.valueOf(draftTradeBillId)}, option);
			if (operationResult.isSuccess()) {
				getView().showSuccessNotification(ResManager.loadKDString("操作成功", "TradeBillTplEdit_40", "tmc-cdm-formplugin", new Object[0]));
			}
		}catch (Exception e){
			logger.info("edit operationResult.getMessage:" + e.getMessage());
			this.getView().showErrorNotification(e.getMessage());
		} finally {
			// Always runs, so the form shows the stored state after the operation.
			this.getView().invokeOperation("refresh");
		}
	}
}
