/*
 * Edit-form logic for a draft trade bill, which is a header plus an "entrys" grid of drafts. It
 * narrows the draft and bank-account picker lists and fills the grid from the chosen drafts. The
 * draft picker's filter depends on the header's currency, company, draft type, trade type and
 * receive/pay type, and on the grid rows. It also compares the grid with the saved copy of the
 * bill, so a draft this bill had already saved but has since dropped can be picked again.
 * batchFillEntry builds one grid row per chosen draft, keeps the saved amount and log id for
 * drafts the saved bill already holds, and then runs the page's follow-up fill and calculation
 * steps in a fixed order.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.BasedataEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit extends AbstractTmcBillEdit {

	/**
	 * Trade-type values of PAYOFF, PAYINTEREST and REFUND; getDraftQFilters checks the current
	 * trade type against this list.
	 */
	private static final List<String> payBillTradeKeyList = Arrays.asList(DraftTradeTypeEnum.PAYOFF.getValue(),
			DraftTradeTypeEnum.PAYINTEREST.getValue(), DraftTradeTypeEnum.REFUND.getValue());

	@Override
	protected void initControlEvi() {
		
		// The header entity is captured here, but its fields are read inside each listener, so
		// every list opening sees the values as they are at that moment.
		DynamicObject draftBill = this.getModel().getDataEntity(true); //票据收款单
		BasedataEdit draftBillF7 = (BasedataEdit) this.getControl("draftbill"); //票据F7
		draftBillF7.addBeforeF7SelectListener(evt -> {
			ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
			String tradeType = draftBill.getString("tradetype"); //交易类型
			String caption = getCaption(tradeType);
			List<QFilter> qFilters = getDraftQFilters(); //票据F7过滤条件
			String rpTypeStr = draftBill.getString("rptype"); 
			
			showParameter.setCaption(caption);
			
			// A refund on receivable drafts allows only one draft to be picked at a time; every
			// other case keeps the list's default selection mode.
			if ("refund".equals(tradeType) && "receivebill".equals(rpTypeStr)) {
				showParameter.setMultiSelect(false);
			}
			
			// The filter list is rebuilt from the current form state on every opening, so earlier
			// filters never carry over.
			showParameter.getListFilterParameter().setQFilters(qFilters);
		});
		
		BasedataEdit bankAcctF7 = (BasedataEdit) this.getControl("bankaccount"); //银行账号
		bankAcctF7.addBeforeF7SelectListener(evt -> {
			//检查票据类型是否维护
			if (EmptyUtil.isEmpty(draftBill.getDynamicObject("drafttype"))){
				// Thrown before the list opens, so no account can be picked until a draft type is
				// set.
				throw new KDBizException(ResManager.loadKDString("请先维护票据类型","TradeBillTplEdit_2021102801","tmc-cdm-formplugin",new Object[0]));
			}
			
			ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
			//银行账号过滤条件：账户状态和组织授权
			DynamicObject company = draftBill.getDynamicObject("company");
			List<QFilter> qFilters = new ArrayList<>();
			// Only accounts whose status is normal or "freeze" are listed.
			qFilters.add(new QFilter("acctstatus","in",new String[]{BankAcctStatusEnum.NORMAL.getValue(),"freeze"}));
			// With no company the organization id is 0, and that 0 is passed as-is to the account
			// authorization filter.
			long orgID = company == null? 0 : Long.parseLong(company.getPkValue().toString());
			QFilter accountAuthAssignFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
			qFilters.add(accountAuthAssignFilter);
			showParameter.getListFilterParameter().setQFilters(qFilters);
		});
	}
	
	/** 
	 * @description 获取票据F7过滤条件
	 * 1. 过滤币别 和 收款单币别一致
	 * 2. 过滤 收款票据池 不为 是
	 * 3. 根据收款单的交易类型进行过滤
	 * 4. 过滤已经选择过的票据, 剔除本单已单据F7已经选择过的单据
	**/
	private List<QFilter> getDraftQFilters(){
		IDataModel model = this.getModel();
		List<QFilter> qFilters = new ArrayList<>(10);
		
		//1. 必须和收款单币别相同
		DynamicObject draftTradeBill = model.getDataEntity(true);
		DynamicObject currency = draftTradeBill.getDynamicObject("currency");
		if(!EmptyUtil.isEmpty(currency)){
			qFilters.add(new QFilter("currency","=",currency.getPkValue()));
		}
		
		//3. 收款票据池不为 是
		qFilters.add(new QFilter("billpool","is null", null).or(new QFilter("billpool", "=", 0)));
		
		//4. 如果本页面公司不为空，则票据F7公司过滤此公司
		DynamicObject company = draftTradeBill.getDynamicObject("company");
		// For REDEEM the company is not matched against the draft's company; that branch later
		// matches it against acceptercompany instead.
		if(!EmptyUtil.isEmpty(company) && !DraftTradeTypeEnum.REDEEM.getValue().equals(draftTradeBill.getString("tradetype"))){
			qFilters.add(new QFilter("company", "in", company.getPkValue()));
		}
		
		//5. 本页面票据类型不为空，则票据F7票据类型过滤此票据类型
		DynamicObject draftType = draftTradeBill.getDynamicObject("drafttype");
		if(EmptyUtil.isNoEmpty(draftType)){
			qFilters.add(new QFilter("draftbilltype", "in", draftType.getPkValue()));
		}
		
		//6.判断【详情信息】的每条记录【票据】属性,如果已经填写则需要进行过滤不能再次选择
		List<Object> selectedDaftIds = new ArrayList<>();
		// Collects the draft ids already in the grid rows so they can be kept out of the list,
		// which stops one draft appearing on two rows.
		DynamicObjectCollection entrys = model.getEntryEntity("entrys");
		if(!EmptyUtil.isEmpty(entrys)){
			entrys.stream().filter(v-> !EmptyUtil.isEmpty(v.getDynamicObject("draftbill")))
			.forEach(v-> selectedDaftIds.add(v.getDynamicObject("draftbill").getPkValue()));
		}

		DynamicObject tradeBillDy = (DynamicObject) this.getModel().getDataEntity(true);
		long tradeBillId = tradeBillDy.getLong("id");
		Set<Long> draftBillIdSetFromDb = new HashSet<>(16);
		// A bill that has never been saved has id 0, so no database lookup runs and the set stays
		// empty.
		if (EmptyUtil.isNoEmpty(tradeBillId)) {
			DynamicObjectCollection tradeBillDyFromDb = QueryServiceHelper.query(tradeBillDy.getDataEntityType().getName(), "entrys,entrys.draftbill",
					new QFilter[] { new QFilter("id", "=", tradeBillId) });

			if (EmptyUtil.isNoEmpty(tradeBillDyFromDb)) {
				// Each result row is one grid row of the saved bill, so the set holds every draft
				// id the saved bill references.
				draftBillIdSetFromDb = tradeBillDyFromDb.stream().map(e -> e.getLong("entrys.draftbill"))
						.collect(Collectors.toSet());
			}
		}

		if(selectedDaftIds.size()>0){
			if (EmptyUtil.isNoEmpty(draftBillIdSetFromDb)) {
				// Drafts still in the grid are removed from the saved set. What remains is the
				// drafts the bill had saved but the user has since deleted from the grid; the
				// block at the end lets these be picked again. Example: saved {A,B}, grid {A}
				// leaves {B}.
				selectedDaftIds.forEach(draftBillIdSetFromDb::remove);
			}
			// The exclusion is added only when the grid holds at least one draft, because an empty
			// "not in" list would add nothing useful.
			qFilters.add(new QFilter("id", "not in", selectedDaftIds));
		}
		
		//7. 过滤已审核状态
		qFilters.add(new QFilter("billstatus","=",BillStatusEnum.AUDIT.getValue()));
		
		//8. 可用面额大于0
		String tradeType = draftTradeBill.getString("tradetype");
		// The availableamount > 0 condition applies to every trade type.
		QFilter qFilterLock = new QFilter("availableamount", ">", 0);
		if(payBillTradeKeyList.contains(tradeType)){
			String value = (String)getModel().getValue("rptype");
		}
		qFilters.add(qFilterLock);
		
		//付款交易单
		if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)){
			// 过滤为付款票据
			qFilters.add(new QFilter("rptype", "=", "paybill"));
	    } else if (DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType)) { //拆票
	    		//拆分必须是可拆分的票据
	    		qFilters.add(new QFilter("issplit", "=", "1"));
	    		//必须是拆分总张数设置大于1的票
	    		qFilters.add(new QFilter("subbillquantity", ">", 1));
	    		//必须是已收票的票据    
	    		qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue())); 
	    		// A split also needs a positive face amount, and it keeps the header's rptype only
	    		// when that field is filled.
	    		qFilters.add(new QFilter("amount", ">", 0));
		    	String rptype = draftTradeBill.getString("rptype");
		        if (rptype != null && rptype.length() > 0) {
		            qFilters.add(new QFilter("rptype", "=", rptype));
		        }
	        	
		} else if(DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)){ //追加贴息
			String rptype = (String) this.getModel().getValue("rptype");
			qFilters.add(new QFilter("ispayinterest", "=", "0"));
	    	qFilters.add(new QFilter("rptype", "=", rptype));
	    	// For an added-interest trade, receivable drafts must be ENDORSED and all others
	    	// REGISTERED; this is why the shared status filter further down skips PAYINTEREST.
	    	if("receivebill".equalsIgnoreCase(rptype)){
	    			qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.ENDORSED.getValue()));					
	    	} else{ 
	    			qFilters.add(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
	    	}
		} else if(DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)){ //赎回
	    		qFilters.add(new QFilter("rptype", "=", "paybill"));
	    		qFilters.add(new QFilter("redeem", "=", "0")); // 是否赎回
	    		if(!EmptyUtil.isEmpty(company)){
	    			qFilters.add(new QFilter("acceptercompany", "=", company.getPkValue())); // 参与方为我方企业    						
	    		}
	        
		}else if(DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)){ //退票
			
			// A draft counts as not yet refunded when isrefund is "0" or null.
			qFilters.add(new QFilter("isrefund", "=", "0").or(QFilter.isNull("isrefund")));
			
			String rptype = draftTradeBill.getString("rptype");
            if (rptype != null && rptype.length() > 0) {
                qFilters.add(new QFilter("rptype", "=", rptype));
            } else {  //默认为应收票据
            		rptype = "receivebill";
            		// With no receive/pay type chosen, the refund picker treats the bill as
            		// receivable and also writes "receivebill" back into the form. Opening the
            		// list therefore changes the header.
            		this.getModel().setValue("rptype", "receivebill");
            }
            
            if ("receivebill".equals(rptype)){  //应收票据退票只取已背书的票据
            	qFilters.add(new QFilter("draftbillstatus", "in", new String[]{DraftBillStatusEnum.ENDORSED.getValue()}));
            } else{ 
            	// Refunds of pay drafts use the general operable statuses for the trade type,
            	// while receivable refunds accept only ENDORSED.
            	qFilters.add(new QFilter("draftbillstatus", "in", getOperableStatus(tradeType)));
            }
            
		}else {  //收款交易单 排除退票
            
            qFilters.add(new QFilter("rptype", "=", "receivebill"));  
        }
		
		if(DraftTradeTypeEnum.REFUND.getValue().equals(tradeType)){
			// 退票的票据状态上面已经处理
		} else if (!DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
			// Every trade type except REFUND and PAYINTEREST gets the operable-status filter. For
			// BILLSPLIT it is combined with the REGISTERED condition added earlier, so both must
			// hold.
			qFilters.add(new QFilter("draftbillstatus", "in", getOperableStatus(tradeType)));
		}
		
		//6. 过滤可转让
		if(DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) || DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)){
			// Endorsement and discount accept only drafts marked transferable ("1").
			qFilters.add(new QFilter("istransfer", "=", "1"));
		}
		
		
		String rpType = draftTradeBill.getString("rptype");
         
		// 8. 过滤已提交成功
		if (StringUtils.equals(DraftTradeTypeEnum.PAYOFF.getValue(), tradeType)
				|| StringUtils.equals(rpType, ReceivePayTypeEnum.PAYBILL.getValue())) {
			// Pay-off trades and any bill whose rptype is paybill must have a successful
			// transaction status.
			qFilters.add(new QFilter("draftbilltranstatus", "=", DraftTranStatusEnum.SUCCESS.getValue()));
		}

		if (rpType.equals(ReceivePayTypeEnum.RECEIVEBILL.getValue())
				|| DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)
				|| DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)
				|| DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)
				|| DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType)) {
			// 如果是应收票据，并且关联应收票据存在，且债权转让通知单不为终止，则不能选择此票据
			List<QFilter> noticeQueryFilters = new ArrayList<>(qFilters);
			// A claim notice number equal to a single space counts as empty, so only drafts
			// carrying a real claim number are examined.
			noticeQueryFilters.add(new QFilter("claimnoticebillno", "!=", " "));
			noticeQueryFilters.add(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
			DynamicObjectCollection recBillColl = QueryServiceHelper.query("cdm_receivablebill",
					"id,claimnoticebillno", noticeQueryFilters.toArray(new QFilter[0]));
			if (EmptyUtil.isNoEmpty(recBillColl)) {
				Set<String> claimBillNoSet = recBillColl.stream()
						.filter(e -> EmptyUtil.isNoEmpty(e.getString("claimnoticebillno")))
						.map(e -> e.getString("claimnoticebillno")).collect(Collectors.toSet());
				// 获取债权转让通知单，并排除终止的
				if (EmptyUtil.isNoEmpty(claimBillNoSet)) {
					// The claim bills with these numbers are loaded, skipping any whose
					// claimstatus is "3"; only the claim bills that remain cause their source
					// draft to be excluded below.
					DynamicObjectCollection claimColl = QueryServiceHelper.query("cas_claimcenterbill",
							"id,billno,claimstatus,sourceid",
							new QFilter[] { new QFilter("billno", "in", claimBillNoSet),
									new QFilter("claimstatus", "!=", "3") });
					if (EmptyUtil.isNoEmpty(claimColl)) {
						// A sourceid that is empty or "0" is skipped; any other value is parsed
						// with Long.parseLong, so a non-numeric value throws
						// NumberFormatException.
						Set<Long> sourceidSet = claimColl.stream()
								.filter(e -> EmptyUtil.isNoEmpty(e.getString("sourceid"))
										&& !"0".equals(e.getString("sourceid")))
								.map(e -> Long.parseLong(e.getString("sourceid"))).collect(Collectors.toSet());
						if (EmptyUtil.isNoEmpty(sourceidSet))
							qFilters.add(new QFilter("id", "not in", sourceidSet));
					}
				}
			}
		}

		// When the saved bill has drafts that are no longer in the grid, all filters are collapsed
		// into one id list: the ids that match the filters so far plus those saved drafts. The
		// saved drafts therefore appear even if they now fail a condition such as availableamount.
		if (EmptyUtil.isNoEmpty(draftBillIdSetFromDb)) {
			List<QFilter> qFiltersNew = new ArrayList<>(10);

			// 此处添加当前单据拆分获取的票据ID，同时之前的过滤条件也进行过滤，否则会查出很多无用数据
			DynamicObjectCollection queryIdColl = QueryServiceHelper.query("cdm_draftbillf7", "id",
					qFilters.toArray(new QFilter[0]));
			if (EmptyUtil.isNoEmpty(queryIdColl)) {
				Set<Long> idSet = queryIdColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
				idSet.addAll(draftBillIdSetFromDb);
				qFiltersNew.add(new QFilter("id", "in", idSet));
			} else {
				// If nothing else matches, only the saved-but-removed drafts are offered.
				qFiltersNew.add(new QFilter("id", "in", draftBillIdSetFromDb));
			}

			qFilters = qFiltersNew;
		}
		
		// The helper's extra filter is appended after any collapse, so it always applies to the
		// final list.
		QFilter noticeObjectExtFilter = DraftHelper.getSelectDraftExt();
		if(EmptyUtil.isNoEmpty(noticeObjectExtFilter)){
			qFilters.add(noticeObjectExtFilter);
		}
		return qFilters;
	}
	
	
	/**
	 * Appends one grid row per id in draftListIds. For ids in repeatDraftIdSet, billamt and
	 * billlogid are taken from the saved copy of the bill instead of the draft. When isEqualSplit
	 * is true, every other draft starts with a transaction amount of 0.01.
	 */
	private void batchFillEntry(List<Long> draftListIds, boolean isEqualSplit, Set<Long> repeatDraftIdSet){
		Map<Long, DynamicObject> repeatDraftIdAndEntrysMap = new HashMap<>(16);
		AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
		if (EmptyUtil.isNoEmpty(repeatDraftIdSet)) {
			DynamicObject dataEntity = (DynamicObject) this.getModel().getDataEntity(true);
			long tradeBillId = dataEntity.getLong("id");
			// The bill is reloaded from the database, not read from the form, so the restored
			// amounts and log ids are the last saved ones.
			DynamicObject[] tradeBillArr = BusinessDataServiceHelper.load(new Object[] { tradeBillId },
					dataEntity.getDynamicObjectType());
			if (EmptyUtil.isNoEmpty(tradeBillArr)) {
				DynamicObject tradeBillDy = tradeBillArr[0];
				DynamicObjectCollection entrysColl = tradeBillDy.getDynamicObjectCollection("entrys");
				for (DynamicObject entrys : entrysColl) {
					DynamicObject draftDy = entrys.getDynamicObject("draftbill");
					if (EmptyUtil.isNoEmpty(draftDy) && repeatDraftIdSet.contains(draftDy.getLong("id"))) {
						repeatDraftIdAndEntrysMap.put(draftDy.getLong("id"), entrys);
					}
				}
			}
		}
		
		String tradeType = model.getDataEntity(true).getString("tradetype");
    	
    	DynamicObject[] drafts = TmcDataServiceHelper.load("cdm_draftbillf7",
    			"acceptername,billno,amount,draftbilltype,currency,company,draftbillstatus,ispayinterest,"
    			+ "draftbillexpiredate,eledraftstatus,issplit,eledraftstatusnew,elccirculatestatus,"
    			+ "availableamount,"
    			+ "subbillrange,subbillquantity,subbillstartflag,subbillendflag",
    			new QFilter[]{ new QFilter("id", "in", draftListIds)});
    	
    	// Rows with no data are removed before new rows are appended.
    	model.forceClearNoDataRow();
    	// The field order declared here must match the value order in each addRow call below.
    	// Adding, removing or reordering a field means changing both in step.
    	TableValueSetter vs = new TableValueSetter((String[])new String[0]);
    	vs.addField("draftbill", new Object[0]);
    	vs.addField("billnofield", new Object[0]);
    	vs.addField("billamt", new Object[0]);
        vs.addField("billamountfield", new Object[0]);
        vs.addField("subbillrangefield", new Object[0]);
        vs.addField("subbillquantityfield", new Object[0]);
        vs.addField("subbillstartflagfield", new Object[0]);
        vs.addField("subbillendflagfield", new Object[0]);
        //票据状态
    	vs.addField("oldstatus", new Object[0]);
    	vs.addField("billoldelestatus", new Object[0]);
    	vs.addField("billlogid", new Object[0]);
    	 
    	DynamicObjectCollection draftEntry = new DynamicObjectCollection();
    	
    	for (int i = 0; i < drafts.length; i++) {
    		DynamicObject draft = drafts[i];
    		draftEntry.add(draft);
    		if (i == 0) {
    			// Draft type is taken from the first loaded draft only. Company is also set from
    			// it and locked, except for REDEEM, which leaves the header company editable.
    			model.setValue("drafttype", draft.getDynamicObject("draftbilltype").getPkValue());
    			if(!DraftTradeTypeEnum.REDEEM.getValue().equals(this.getModel().getValue("tradetype"))){ 
    				model.setValue("company", draft.getDynamicObject("company").getPkValue());
    				this.getView().setEnable(Boolean.FALSE, new String[]{"company"});
    			}
    		}
    		
    		boolean isSplitAndEleBill = isSplitAndEleBill(draft);
    		
    		//缓存原始状态
    		String billEleOldStauts = draft.getString("eledraftstatus");
    		// For a draft that isSplitAndEleBill reports as split and electronic, the cached
    		// original status comes from eledraftstatusnew instead of eledraftstatus.
    		if(isSplitAndEleBill){ 
    			billEleOldStauts = draft.getString("eledraftstatusnew");
    		}
    		
    		BigDecimal transAmount = draft.getBigDecimal("availableamount");
    		
    		//是否均分
    		if (isEqualSplit) {
    			// The equal-split setting is applied before the saved-bill check, so a draft found
    			// in the saved bill still gets its saved billamt instead of 0.01.
    			transAmount = new BigDecimal("0.01");
    		}
    		
    		BigDecimal draftAmount = draft.getBigDecimal("amount"); //面额
    		
    		String subRange = draft.getString("subbillrange");
    		long quantity = draft.getLong("subbillquantity");
    		long startFlag = draft.getLong("subbillstartflag");
    		long endFlag = draft.getLong("subbillendflag");
    		// Rows for drafts not in the saved bill get log id 0.
    		long draftBillLog = 0L; 

    		long draftId = draft.getLong("id");
    		if (EmptyUtil.isNoEmpty(repeatDraftIdAndEntrysMap)
    				&& EmptyUtil.isNoEmpty(repeatDraftIdAndEntrysMap.get(draftId))) {

    			DynamicObject entryDy = repeatDraftIdAndEntrysMap.get(draftId);
    			// Example: a saved row with billamt 500 for a draft whose available amount is 800
    			// comes back as 500, keeping the amount this bill already recorded.
    			transAmount = entryDy.getBigDecimal("billamt");
    			draftBillLog = entryDy.getLong("billlogid");
    		}
    		vs.addRow(new Object[]{draft.getPkValue(), draft.getString("billno"),
            		transAmount, draftAmount, subRange, quantity, startFlag, endFlag,
            		draft.getString("draftbillstatus"),
            		billEleOldStauts,  
            		draftBillLog});
		}
    	
    	// All rows are created in one batch call, and the steps after it run only once the new
    	// rows are in the grid.
    	model.batchCreateNewEntryRow("entrys", vs);
    	// The same loaded draft objects are passed on, so the follow-up fill uses the values just
    	// read, not another query.
    	fillDisBillDataByEntry(draftEntry, true);
    	
    	fillDepositDataEntry();
    	sumDraftAmtAndCount();
    	
    	calcDiscountInterest();

    	//贴现金额计算
    	calcDiscAmt();
    	
    	//托收金额计算
		calcCollection();
		
		initFeilds();
		
		//初始化退票
		initRefund(tradeType);
	}
}
