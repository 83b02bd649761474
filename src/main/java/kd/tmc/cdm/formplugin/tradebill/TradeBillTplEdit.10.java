/*
 * Builds the editable detail rows of a trade bill form from the selected drafts. For bill
 * splitting it makes two sub rows. For discounting it makes one row per draft with interest and
 * received amount. For payoff with deposit deduction it makes one row per surety deposit, then
 * fills each row's interest from the remote surety service and totals the deduction into the
 * header. Rows are appended through createSplitDataRow, createDisDataRow and createDpDataRow.
 * Deposit rows must exist before interest is fetched, and interest must be set before
 * calcDepositData sums the rows.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.surety.SuretyEntryIntInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit extends AbstractTmcBillEdit {
	
	private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);
	/**
	 * Turns a percentage field into a fraction, so a rate of 3.5 becomes 0.035.
	 */
	private static final BigDecimal PERCENT = new BigDecimal("0.01");
	/**
	 * Raised just before this code writes dinterestamount itself, and only when the new value
	 * differs from the row's current one.
	 */
	private boolean skipPropChange;
	
	/**
	 * Acts only when the trade type is billsplit and the first entry's draft has issplit set. The
	 * draft is then re-read from cdm_draftbillf7 so that the split ranges and amounts come from
	 * stored data rather than the form's cached reference.
	 */
	private void fillSplitBillData() {
		String tradeTypeStr = getModel().getValue("tradetype").toString();
		boolean tradeType = "billsplit".equalsIgnoreCase(tradeTypeStr);
		if (!tradeType) {
			return;
		}
		AbstractFormDataModel model =  ((AbstractFormDataModel) this.getModel());
		DynamicObjectCollection entrys = (DynamicObjectCollection)this.getModel().getValue("entrys");
		// Only the first trade entry is used as the split source; any other entries are ignored
		// here.
		DynamicObject entry = entrys.get(0);
		DynamicObject draftBillDy = entry.getDynamicObject("draftbill");
		boolean isSplit = draftBillDy.getBoolean("issplit");
		if(!isSplit) return;
		long draftId = draftBillDy.getLong("id");
		
		//查询出最新单据明细分单信息,起始编号，结束编号等
		DynamicObject draftBillDyDbNew=QueryServiceHelper.queryOne("cdm_draftbillf7", 
				(String.join(",", "id","standardbillamount","subbillrange","amount","availableamount","subbillendflag") + ","
				+ "subbillstartflag,subbillquantity,supperbillamount"),
				new QFilter[] { new QFilter("id", "=", draftId) });
		
		//删除数据行
		this.getModel().forceClearNoDataRow();
		//清空分单数据（子单）
		DynamicObjectCollection subEntrys = (DynamicObjectCollection)this.getModel().getValue("subentrys");
		// Existing sub rows are cleared first, so that after the two adds the split grid holds
		// exactly two rows.
		if(subEntrys.size()>0)
			subEntrys.clear();
		//增加第一行数据
		Map<String, Object> map = TradeBillAmountHelper.addFisrtSplitEntry(draftBillDyDbNew,BigDecimal.ZERO);
		// The helper's map carries the first row's values, computed with a zero amount offset; it
		// is appended and then locked by index 0 below.
		this.createSplitDataRow(model,entry,draftBillDyDbNew,map);
		//设置第一笔不可编辑
		this.getView().setEnable(false, 0,new String[] {"e_subbillamount"});
		//增加第二行数据
		Map<String, Object> mapSec = TradeBillAmountHelper.addSecondSplitEntry(draftBillDyDbNew,BigDecimal.ZERO);
		// The second row is left editable, so the split amount can only be changed there.
		this.createSplitDataRow(model,entry,draftBillDyDbNew,mapSec);
		
	}

	/**
	 * When isSelectBill is true, each element of entrys is a draft itself and its amount is the
	 * face value. Otherwise each element is a trade entry whose draftbill is the draft and whose
	 * billamt is the face value. Nothing happens unless iseditdiscountentry is set on the header.
	 */
	private void fillDisBillDataByEntry(DynamicObjectCollection entrys,boolean isSelectBill) {

		String tradeTypeStr = getModel().getValue("tradetype").toString();
		boolean isPayInterestType = "payinterest".equalsIgnoreCase(tradeTypeStr);
		boolean isEditDis = (boolean)getModel().getDataEntity().getBoolean("iseditdiscountentry");	
		if (!isEditDis)
			return;
		if (EmptyUtil.isEmpty(entrys))
			return;
		DynamicObject currency = (DynamicObject)this.getModel().getDataEntity().getDynamicObject("currency");
		Set<Object> currencyIds = new HashSet<>();
		// Entry currencies are gathered only when the header has no currency; they are used solely
		// to look up the amount precision below.
		if (EmptyUtil.isEmpty(currency)&&!EmptyUtil.isEmpty(entrys)) {
			entrys.stream().filter(o->!EmptyUtil.isEmpty(o.getDynamicObject("currency")))
			.forEach(v->currencyIds.add(v.getDynamicObject("currency").getPkValue()));
		}
		int entrySize=entrys.size();
		// 贴现率
		BigDecimal rate = BigDecimal.ZERO;
		// 贴现天数计算基准
		int interestday = 360;
		int dis_days = 0;
		
		Date bizDate = (Date) getModel().getValue("bizdate");
		bizDate=DateUtils.getDataFormat(bizDate, true);
		DynamicObject company = (DynamicObject)getModel().getValue("company");
		// 贴现分录是否可编辑
		Boolean editDisCountEntry =(Boolean)getModel().getValue("iseditdiscountentry");
		DynamicObjectCollection disCountEntry = null;
		String tradetypeStr = getModel().getDataEntity().getString("tradetype");
		// In discount mode with editable discount rows, rate and basis are taken per row from
		// discountentry. Otherwise one header rate and basis apply to every draft.
		boolean editEntryAndDisCount=editDisCountEntry && DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradetypeStr);
		if (editEntryAndDisCount) {
			disCountEntry = getModel().getEntryEntity("discountentry");
		} else {// 普通模式
			// Kept at scale 10 before multiplying, so a header rate of 2.5 gives 0.0250000000.
			rate = ((BigDecimal) getModel().getValue("rate")).multiply(PERCENT).setScale(10,RoundingMode.HALF_UP);
			interestday = Integer.parseInt((String) getModel().getValue("interestday"));
		}
		for (int i = 0; i < entrySize; i++) {
			DynamicObject entry =entrys.get(i);
			DynamicObject draftBillDy = null;
			if (isSelectBill) {
				draftBillDy = entry;
			} else {
				draftBillDy = entry.getDynamicObject("draftbill");
			}
			boolean isPayInterest = draftBillDy.getBoolean("ispayinterest");
			// This returns instead of skipping, so drafts after an already-paid one get no row,
			// while rows built earlier stay.
			if (isPayInterest) {
				// 已经付息的不能再付息
				return;
			}
			this.getModel().forceClearNoDataRow();

			// Discount rows are matched to drafts by index. If there are fewer discount rows than
			// drafts, later drafts reuse the last matched rate and basis, or zero and 360 when
			// none matched.
			if (editEntryAndDisCount && !EmptyUtil.isEmpty(disCountEntry)&&disCountEntry.size()>i) {
				rate = ((DynamicObject)disCountEntry.get(i)).getBigDecimal("dis_rate").multiply(PERCENT).setScale(10,RoundingMode.HALF_UP);
				interestday = ((DynamicObject)disCountEntry.get(i)).getInt("dis_interestday");
			}
			BigDecimal dis_billAmount = draftBillDy.getBigDecimal("amount");
			if(!isSelectBill) {
				dis_billAmount=entry.getBigDecimal("billamt");
			}
			Date dis_expireDate = (Date) draftBillDy.getDate("draftbillexpiredate");
			dis_expireDate=DateUtils.getDataFormat(dis_expireDate, true);
			dis_days=TradeBillWorkcalendarHelper.getDiffDayForWorkcalendar(dis_expireDate, company);
			// The day count is the calendar gap minus one plus the extra days from the company
			// work calendar. For example, a gap of 30 with 2 extra days gives 31.
			int days = DateUtils.getDiffDays(bizDate, dis_expireDate) - 1 + dis_days;
			// 保留的小数位数
			int amtprecision = 2;
			if (!EmptyUtil.isEmpty(currency)) {
				amtprecision = currency.getInt("amtprecision");
			}else {
				// The precision comes from the first currency loaded from cache; it stays 2 when
				// no currency ids were gathered or nothing matched.
				List<DynamicObject> 	currencys=new ArrayList<DynamicObject>(BusinessDataServiceHelper.loadFromCache(
						"bd_currency", "id,amtprecision",  
						 new QFilter[] {new QFilter("id","in",currencyIds)}).values());
				
				logger.info("currencys size:"+currencys.size()+",currencyIds:"+SerializationUtils.toJsonString(currencyIds));
				if (!EmptyUtil.isEmpty(currencys)) {
					amtprecision = currencys.get(0).getInt("amtprecision");
				}
			}
			logger.info("amtprecision:"+amtprecision);
			// 粗略贴息
			BigDecimal disRoughlyInterest = dis_billAmount.multiply(rate)
					.multiply(new BigDecimal(days)).divide(new BigDecimal(interestday), amtprecision,BigDecimal.ROUND_HALF_UP);
			
			BigDecimal dis_count_Interest = disRoughlyInterest;
			// 议付费
			boolean ispaybyagree = getModel().getDataEntity().getBoolean("ispaybyagree");
			// 实际议付费
			BigDecimal disPayOfferInterest = BigDecimal.ZERO;
			// With negotiated payment, part of the rough interest is borne as a fee. An agreerate
			// of 20 makes the fee 150 out of 750, leaving 600 as discount interest. The fee itself
			// is not rounded.
			if (ispaybyagree) {
				// 议付利率
				// 实际议付费
				BigDecimal agreeRate = ((BigDecimal) getModel().getDataEntity().getBigDecimal("agreerate")).multiply(PERCENT);
				disPayOfferInterest = disRoughlyInterest.multiply(agreeRate);
				// 贴现利息=粗略贴息-实际议付费
				dis_count_Interest = disRoughlyInterest.subtract(disPayOfferInterest);
			}
			int disDays =0;
			// 实收金额=票面金额-贴现利息
			BigDecimal disRecAmount = dis_billAmount.subtract(dis_count_Interest);
			
			// 粗略贴息 disRoughlyInterest
			// 贴现利息 dis_count_Interest
			// 票面金额 dis_billAmount
			// 实收金额 disRecAmount
			// 实际议付费 disPayOfferInterest
			Map<String, BigDecimal> amountMap = new HashMap<String, BigDecimal>(8);
			amountMap.put("disRoughlyInterest", disRoughlyInterest);
			amountMap.put("dis_count_Interest", dis_count_Interest);
			amountMap.put("disRecAmount", disRecAmount);
			amountMap.put("disPayOfferInterest", disPayOfferInterest);
			amountMap.put("dis_billAmount", dis_billAmount);
			
			this.createDisDataRow(draftBillDy, amountMap);
		
		
		}
	}

	
	 
	/**
	 * Runs only for the payoff trade type with depositdeduct set. It deletes all deposit rows
	 * first, so calling it again rebuilds the grid instead of appending duplicates.
	 */
	private void fillDepositDataEntry() {
		
		String tradeTypeStr = getModel().getValue("tradetype").toString();
		boolean tradeType = "payoff".equalsIgnoreCase(tradeTypeStr);
		// 是否抵扣保证金
		boolean isDeductDeposit = (boolean)getModel().getDataEntity().getBoolean("depositdeduct");
	
		if(!tradeType ||   !isDeductDeposit ) return;
		// 清空分录
		this.getModel().deleteEntryData("depositentry");
		DynamicObjectCollection selectEntrys = this.getModel().getDataEntity().getDynamicObjectCollection("entrys");
		
		AbstractFormDataModel model =  ((AbstractFormDataModel) this.getModel());
		if (EmptyUtil.isEmpty(selectEntrys))
			return;
		List<Long> draftListIds = new ArrayList<>();
		draftListIds = selectEntrys.stream().filter(Objects::nonNull).map(o1 -> o1.getDynamicObject("draftbill")
				.getLong("id")).collect(Collectors.toList());
		// Payable bills are loaded by the drafts' ids, and TradeBillHelper.loadSurety maps each
		// bill id to the surety deposits behind it.
		DynamicObject[] billsList = TmcDataServiceHelper.load("cdm_payablebill",
				"id,draftbillno,sourcebillid,source", new QFilter[] { new QFilter("id", "in", draftListIds) });
		logger.info("draftListIds is that is:"+SerializationUtils.toJsonString(draftListIds));
		Map<Long, DynamicObject> billIdAndBillMap = Arrays.stream(billsList).collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
		Map<Long, List<DynamicObject>> billIdAndSuretyIdMap=TradeBillHelper.loadSurety(billsList);
		Map<Long,Set<String>> dpBillMap=new HashMap<Long,Set<String>>();
		Map<Long,DynamicObject> dpBillDyMap=new HashMap<Long,DynamicObject>();
		//去掉保证金重复的保证金，记录对应的多个汇票编号，以;分割
		for (Map.Entry<Long,List<DynamicObject>> entry : billIdAndSuretyIdMap.entrySet()) {
			Long key=entry.getKey();
			logger.info("key is that:"+key);
			DynamicObject draft=billIdAndBillMap.get(key);
			// A surety key whose bill was not loaded is logged and produces no row.
			if(null==draft) {
				logger.info("draft is null:"+key);
				continue;
			}
			String billno=draft.getString("draftbillno");
			List<DynamicObject> dpEntrys = entry.getValue();
			// Deposits are merged by id while all their bill numbers are kept. For example,
			// deposit 7 backing bills A and B yields one row listing both.
			for (DynamicObject depositDyj : dpEntrys) {
				long dpId=depositDyj.getLong("id");
				if(dpBillMap.containsKey(dpId)) {
					dpBillMap.get(dpId).add(billno);
				}else {
					Set<String> set=new HashSet<>();
					set.add(billno);
					dpBillMap.put(dpId, set);
				}
				if(!dpBillDyMap.containsKey(dpId)) {
					dpBillDyMap.put(dpId, depositDyj);
				}
			}
			
		}
		Set<Long> longSet= dpBillMap.keySet();
		ArrayList<Long> dpIdList=new ArrayList<>(longSet);
		// The deposit grid was emptied above, so row i here is the i-th row appended by
		// createDpDataRow. The last argument is true only when there is a single deposit in total.
		for (int i=0;i<dpIdList.size();i++) {
			Long dpId=dpIdList.get(i);
			Set<String> billNos=dpBillMap.get(dpId);
			StringJoiner billnoStr= new StringJoiner(";");
			for (String billNo : billNos) {
				billnoStr.add(billNo);
			}
			// Numbers are joined with ';' and a trailing ';' is added, so A and B become "A;B;"
			// (set order, not sorted).
			String billnosString=billnoStr.toString()+';';
			createDpDataRow(model, billNos, dpBillDyMap.get(dpId), "gm", longSet.size() == 1);
			// The full list goes to dpbillnos_tag, while the visible dpbillnos gets a copy cut to
			// fit.
			this.getModel().setValue("dpbillnos_tag",billnosString, i);
			String substr=billnosString;
			//限制多行文本为255
			if(billnosString.length()>255) {
				// 245 characters plus "..." makes 248, under the 255 limit of the text field.
				substr=billnosString.substring(0,245)+"...";
			}
			this.getModel().setValue("dpbillnos",substr, i);
			
		}
		// Interest must be filled before totalling, because the total includes each row's
		// dinterestamount.
		calcDeInterestAmountAllEntry();
		this.calcDepositData();
		
		
	}
	
	/**
	 * Sums every deposit row's deduction and interest into the header deductamount, treating empty
	 * values as zero. For example, rows (1000, 12.5) and (500, empty) give 1512.5.
	 */
	private void calcDepositData() {
		
		AbstractFormDataModel model =  ((AbstractFormDataModel) this.getModel());
		DynamicObjectCollection  dpEntrys=  model.getDataEntity().getDynamicObjectCollection("depositentry");
		BigDecimal deductamount=BigDecimal.ZERO;
		for (DynamicObject dpEntry : dpEntrys) {
			BigDecimal dpdeductamount=dpEntry.getBigDecimal("dpdeductamount");
			BigDecimal dinterestamount=dpEntry.getBigDecimal("dinterestamount");
			if( EmptyUtil.isEmpty(dpdeductamount)) dpdeductamount=BigDecimal.ZERO;
			if( EmptyUtil.isEmpty(dinterestamount)) dinterestamount=BigDecimal.ZERO;
			deductamount=deductamount.add(dpdeductamount).add(dinterestamount);
		}
		// 抵扣总金额
		model.setValue("deductamount", deductamount);		
	}
	
	
	
	/**
	 * Recomputes interest for deposit row i alone, using the same rules as the batch version
	 * below. It skips the row when it has no deposit, when deducttype is not "1", or when the
	 * deposit's revenueway is norevenue.
	 */
	private void calcDeInterestAmount(int i) {
		
		String deducttypeStr = (String) getModel().getValue("deducttype");
		BigDecimal dpdeductamount = (BigDecimal) getModel().getValue("dpdeductamount",i);
		DynamicObject dpBillDy = (DynamicObject) getModel().getValue("dpbillno",i);
		
		if(EmptyUtil.isEmpty(dpBillDy) ){
			return;
		}
		if(!"1".equalsIgnoreCase(deducttypeStr)) {
			return;
		}
		String revenueway=  dpBillDy.getString("revenueway");
		if("norevenue".equalsIgnoreCase(revenueway)) {
			return;
		}
		Long suretyBillId= dpBillDy.getLong("id");
		Date bizDate = (Date) getModel().getValue("bizdate");
		SuretyEntryIntInfo suretyEntryIntInfo= new SuretyEntryIntInfo();
		List<SuretyEntryIntInfo> listParam=new ArrayList<SuretyEntryIntInfo>(8);
		suretyEntryIntInfo.setEndDate(bizDate);
		suretyEntryIntInfo.setRepayAmt(dpdeductamount);
		suretyEntryIntInfo.setSuretyBillId(suretyBillId);
		listParam.add(suretyEntryIntInfo);
		try {
			Object result =null;
			logger.info("param is:"+SerializationUtils.toJsonString(listParam));
			// The service takes a list of requests (end date = bizdate, repaid amount, deposit id)
			// and answers with a map from deposit id to interest.
			result = DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "calIntForCdm",
						new Object[] { listParam });
			logger.info("resuilt is:"+SerializationUtils.toJsonString(result));
			
			// A null or empty answer leaves the row's interest and its enabled state untouched.
			if (EmptyUtil.isNoEmpty(result) && ((Map) result).size()>0) {
				Map<Long,BigDecimal> resultMap=(Map)result;
				if(EmptyUtil.isNoEmpty(resultMap) && resultMap.size()>0) {
					BigDecimal dinterestamount = resultMap.get(suretyBillId);
					if (dinterestamount == null) {
						dinterestamount = BigDecimal.ZERO;
					}
					// A missing id counts as zero. The interest field stays editable only when the
					// interest is positive.
					boolean isNotZero = BigDecimal.ZERO.compareTo(dinterestamount) < 0;
					this.getView().setEnable(isNotZero, i,new String[] {"dinterestamount"});
					BigDecimal preDinterestamount = (BigDecimal) getModel().getValue("dinterestamount", i);
					if(preDinterestamount.compareTo(dinterestamount)!=0) {
						this.skipPropChange=true;
						this.getModel().setValue("dinterestamount", dinterestamount, i);
					}
				}else {
					this.getView().setEnable(false, i,new String[] {"dinterestamount"});
					BigDecimal preDinterestamount = (BigDecimal) getModel().getValue("dinterestamount", i);
					if(preDinterestamount.compareTo(BigDecimal.ZERO)!=0) {
						this.skipPropChange=true;
						this.getModel().setValue("dinterestamount", BigDecimal.ZERO, i);
					}
				}
			}

		} catch (Exception e) {
			this.getView().showTipNotification(e.getMessage());
			logger.error("calcDeInterestAmount has error",e);

		}
		
		
	}
	
	// 计算所有保证金分录的利息
	private void calcDeInterestAmountAllEntry() {
		
		// Batch counterpart of calcDeInterestAmount: one service call covers every eligible
		// deposit row.
		String tradeTypeStr = getModel().getValue("tradetype").toString();
		boolean tradeType = "payoff".equalsIgnoreCase(tradeTypeStr);
		// 是否抵扣保证金
		boolean isDeductDeposit = (boolean)getModel().getDataEntity().getBoolean("depositdeduct");
		String deducttypeStr = (String) getModel().getValue("deducttype");
		//仅抵扣方式为"1"时调用计息接口
		if(!"1".equalsIgnoreCase(deducttypeStr) ||  !tradeType ||   !isDeductDeposit ) return;

		Date bizDate = (Date) getModel().getValue("bizdate");
		DynamicObjectCollection entryEntity = getModel().getEntryEntity("depositentry");
		if (EmptyUtil.isNoEmpty(entryEntity)) {
			List<SuretyEntryIntInfo> listParam = new ArrayList<SuretyEntryIntInfo>(8);
			// Rows without a deposit or with a norevenue deposit are left out of the request.
			for (int i = 0; i < entryEntity.size(); i++) {
				BigDecimal dpdeductamount = (BigDecimal) getModel().getValue("dpdeductamount", i);
				DynamicObject dpBillDy = (DynamicObject) getModel().getValue("dpbillno", i);
				if (EmptyUtil.isEmpty(dpBillDy)) {
					continue;
				}
				String revenueway = dpBillDy.getString("revenueway");
				if ("norevenue".equalsIgnoreCase(revenueway)) {
					continue;
				}
				Long suretyBillId = dpBillDy.getLong("id");
				SuretyEntryIntInfo suretyEntryIntInfo = new SuretyEntryIntInfo();
				suretyEntryIntInfo.setEndDate(bizDate);
				suretyEntryIntInfo.setRepayAmt(dpdeductamount);
				suretyEntryIntInfo.setSuretyBillId(suretyBillId);
				listParam.add(suretyEntryIntInfo);

			}
			
			logger.info("param is:" + SerializationUtils.toJsonString(listParam));
			// With no eligible rows there is no call, and every row keeps its interest and enabled
			// state.
			if (EmptyUtil.isEmpty(listParam) || listParam.size()==0)
				return;

			try {
				Object result = null;
				
				result = DispatchServiceHelper.invokeBizService("tmc", "fbd", "suretyService", "calIntForCdm",
						new Object[] { listParam });
				logger.info("resuilt is:" + SerializationUtils.toJsonString(result));

				if (EmptyUtil.isNoEmpty(result) && ((Map) result).size() > 0) {
					Map<Long, BigDecimal> resultMap = (Map) result;
					if (EmptyUtil.isNoEmpty(resultMap) && resultMap.size() > 0) {
						// Every row with a deposit is updated, including norevenue rows left out
						// of the request. Their ids are normally absent from the answer, so they
						// get zero and a locked field.
						for (int i = 0; i < entryEntity.size(); i++) {
							
							DynamicObject dpBillDy = (DynamicObject) getModel().getValue("dpbillno",i);
							if(EmptyUtil.isEmpty(dpBillDy) ){
								continue;
							}
							Long suretyBillId= dpBillDy.getLong("id");
							BigDecimal dinterestamount = resultMap.get(suretyBillId);
							if (dinterestamount == null) {
								dinterestamount = BigDecimal.ZERO;
							}
							boolean isNotZero = BigDecimal.ZERO.compareTo(dinterestamount) < 0;
							this.getView().setEnable(isNotZero, i,new String[] {"dinterestamount"});
							BigDecimal preDinterestamount = (BigDecimal) getModel().getValue("dinterestamount", i);
							// Writing only on change avoids raising skipPropChange and firing a
							// model update when the value is already right.
							if(preDinterestamount.compareTo(dinterestamount)!=0) {
								this.skipPropChange=true;
								this.getModel().setValue("dinterestamount", dinterestamount, i);
							}
						}
					}
				}else {
					// Unlike the single-row version, a null or empty batch answer actively zeroes
					// and locks the interest of every row that has a deposit.
					for (int i = 0; i < entryEntity.size(); i++) {
						DynamicObject dpBillDy = (DynamicObject) getModel().getValue("dpbillno",i);
						if(EmptyUtil.isEmpty(dpBillDy) ){
							continue;
						}
						this.getView().setEnable(false, i,new String[] {"dinterestamount"});
						BigDecimal preDinterestamount = (BigDecimal) getModel().getValue("dinterestamount", i);
						if(preDinterestamount.compareTo(BigDecimal.ZERO)!=0) {
							this.skipPropChange=true;
							this.getModel().setValue("dinterestamount", BigDecimal.ZERO, i);
						}
						
					}
				}

			} catch (Exception e) {
				this.getView().showTipNotification(e.getMessage());
				logger.error("calcDeInterestAmount has error",e);
			}
		}
		
		
	}
	
	
}
