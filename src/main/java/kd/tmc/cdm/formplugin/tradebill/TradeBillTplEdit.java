/*
 * Sets up and refreshes the edit form of a draft trade bill. It shows, hides, locks or requires
 * fields according to the trade type, payee type, pledgee type and bill status, and fills entry
 * rows from draft bill data. registerListener wires the button and F7 listeners and applies the
 * first layout. afterCreateNewData and afterBindData both end by setting rptype and the pledgee
 * type default. afterBindData collects the draft ids from the "entrys" rows and queries
 * cdm_draftbillf7 once for all of them. It writes the per-row fields without firing change events,
 * works out discount_days on new bills, and caches the selected ids under "selectedDraft" in the
 * page cache.
 */
package kd.tmc.cdm.formplugin.tradebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * Instance state is pendingOption and skipPropChange; every other field is static and shared by
 * all open forms.
 */
public class TradeBillTplEdit extends AbstractTmcBillEdit {

	private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);
	/**
	 * 缓存（内部使用）
	 */
	private static final String CACHE_COMPANY = "company";
    private static final BigDecimal PERCENT = new BigDecimal("0.01");
    private static final BigDecimal STANDARAMOUNT = new BigDecimal("0.01");
    private static final int PRESION = 10;
    private static final String OPT_VAR_CONFIRMED = "cdm_op_confirmed";
    private OperateOption pendingOption;
    private static final String CACHE_TRADETYPE = "tradeType";
    private static final String CACHE_BIZDATE = "bizdate";
    private static final String CACHE_DRAFTTYPE = "draftType";
    /**
     * 缓存的交易类型的key
     */
    private static final String TRADETYPECACHE = "tradetypeCache";
	private static final String[] needUpdateOpKeyArr = new String[]{"save", "submit", "submitele", "drawbillsave", "canceldrawbill", "audit", "unaudit", "drawbillfail", "repay", "rejectrefund", "syncebstatus"};
    private static final List<String> updateBankInterestPayKeyList = Arrays.asList(new String[]{"rate", "interestday", "discount_days", "agreerate", "bizdate", "rptype", "drafttype", "draftbill", "dis_days"});
    /**
     * Built from DraftTradeTypeEnum values when the class loads, so the list follows the enum
     * rather than fixed strings.
     */
    private static final List<String> payBillTradeKeyList = Arrays.asList(new String[]{DraftTradeTypeEnum.PAYOFF.getValue(), DraftTradeTypeEnum.PAYINTEREST.getValue(), DraftTradeTypeEnum.REFUND.getValue()});
	private static boolean isSetbank = false;
	private boolean skipPropChange;
	
	@Override
	public void registerListener(EventObject e) {
		// The base class registers its listeners first; the steps below then add this form's
		// button and F7 listeners and apply the first layout.
		super.registerListener(e);
		((TextEdit) this.getView().getControl("bankacct")).addButtonClickListener(this);
		((TextEdit) this.getView().getControl("pledgeeaccount")).addButtonClickListener(this);
		((TextEdit) this.getView().getControl("payinterbankaccount")).addButtonClickListener(this);
		// 添加背书人监听
		addBeendorRegisterListener();
		// 添加质押事件监听
		addPledgeRegisterListener();
		//贴现款入账银行账号监听
		addDiscountPayerRegisterListener();
		// 添加业务类型监听
		addBillTypeF7Listener();
		// 添加放款账号监听
		addDepositAccountListener();
		//加载质押——监听——初始化
		fillVisibleAndDataForPledge();
		// Reads tradetype from the model while listeners are being registered, so the
		// discount-only setup runs only if the model already holds the discount value at this
		// point.
		if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(this.getModel().getValue("tradetype"))) {
			creditlimitClick();
			//贴现过来付息人
			setPayInterestorVisible();
		}

		// The required flag on deducttype is set here and set again in afterBindData, so it is
		// right both before and after data binding.
		sePayOffMustInput();
	}

	/**
	 * deducttype is required only for PAYOFF; any other trade type, including null, clears the
	 * flag, so a flag left by an earlier type never sticks.
	 */
	private void sePayOffMustInput(){
		// 清分方式:付款是必填
		ComboEdit deductTypeStr = this.getView().getControl("deducttype");
		if(DraftTradeTypeEnum.PAYOFF.getValue().equals(this.getModel().getValue("tradetype"))){
			deductTypeStr.setMustInput(true);
		}else{
			deductTypeStr.setMustInput(false);
		}
	}

	/**
	 * Acts only on pledge bills and leaves visibility untouched for other types. "other" shows the
	 * free-text account and pledgee, "bd_finorginfo" shows pledgeebase with the text account, and
	 * any other value, null included, shows the basedata account and pledgeebase.
	 */
	private void fillVisibleAndDataForPledge() {
		// 质押时按质权人类型切换显示的字段
		if ("pledge".equals(this.getModel().getValue("tradetype"))) {
			Object pledgeType = this.getModel().getValue("pledgeetype");
			if ("other".equals(pledgeType)) {
				this.getView().setVisible(false,"pledgeeaccount", "pledgeebase");
				this.getView().setVisible(true, "pledgeeaccounttext", "pledgeetext");
			} else if ("bd_finorginfo".equals(pledgeType)) {
				this.getView().setVisible(false,"pledgeeaccount",  "pledgeetext");
				this.getView().setVisible(true, "pledgeebase","pledgeeaccounttext");
			} else {
				this.getView().setVisible(false,"pledgeeaccounttext", "pledgeetext");
				this.getView().setVisible(true, "pledgeeaccount",  "pledgeebase");
			}
		}
	}

	/**
	 * 质押方默认信息
	 */
	private void setPledgeeTypeBaseDefault() {
		// The default is written only when pledgeetypebase is empty, so a value the user chose
		// survives a later rebind.
		if ("pledge".equals(this.getModel().getValue("tradetype"))
				&& EmptyUtil.isEmpty(this.getModel().getValue("pledgeetypebase"))) {
			this.getModel().setValue("pledgeetypebase", "bd_finorginfo");
		}
	}

	private void addDepositAccountListener() {
		BasedataEdit depositAccount = (BasedataEdit)this.getControl("depositaccount");
		// The nonNull guard lets this plugin run on layouts that have no depositaccount field.
		if (Objects.nonNull(depositAccount)) {
			depositAccount.addBeforeF7SelectListener(evt -> {
				// 根据币别过滤账户
				ListShowParameter parameter = (ListShowParameter)evt.getFormShowParameter();
				// Currency is read each time the F7 opens, so the filter follows the current
				// currency; with no currency the list opens without a currency filter.
				DynamicObject currency = (DynamicObject)getModel().getValue("currency");
				if (Objects.nonNull(currency)) {
					parameter.getListFilterParameter().setFilter(new QFilter("currency.fbasedataid", "=", currency.getPkValue()));
				}
			});
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The same two defaults run at the end of afterBindData, so new bills and loaded bills end
		// up with the same defaults.
		setrpty();
		setPledgeeTypeBaseDefault();
	}

	/**
	 * 绑定数据时初始化界面；业务类型如果是付款，则不得更改
	 *
	 * @param e {@link EventObject}
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter fsp = this.getView().getFormShowParameter();
		// The trade type passed by the caller can differ from the model's tradetype, which is why
		// several checks below test both values.
		String tradeType = (String)fsp.getCustomParam("tradeType");
		if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "tradetype" });
		}
		String tradetypeStr = (String)this.getModel().getDataEntity(true).getString("tradetype");
		// 付息时显示出票行文本，隐藏出票行及贴现利率、计息天数
        if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType) || DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradetypeStr)) {
        	this.getView().setVisible(Boolean.TRUE, new String[]{"drawerbank"});
        	this.getView().setVisible(Boolean.FALSE, new String[]{"drawerbankid", "dis_rate", "dis_interestday"});
        }
        //清分方式:付款是必填
        ComboEdit deductTypeStr = this.getView().getControl("deducttype");
		if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradetypeStr)){
			deductTypeStr.setMustInput(true);
		}else{
			deductTypeStr.setMustInput(false);
		}
        // 收集分录中的票据id
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
        // size is taken once and reused by the later row loops, including the one that locks
        // billamt for bizapply bills.
        int size = entrys.size();
        List<Long> draftBillIds = new ArrayList<>(size);
		for (int i = 0; i < size; i++) {
			DynamicObject draftBill = entrys.get(i).getDynamicObject("draftbill");
			draftBillIds.add(draftBill.getLong("id"));
		}
		// One query for all drafts avoids a lookup per row; the result is turned into an id-to-row
		// map for the loop below.
		DynamicObjectCollection draftDyArr = QueryServiceHelper.query("cdm_draftbillf7",
				"id,billno,amount,subbillrange,subbillquantity,subbillstartflag,subbillendflag,lockedamount,usedamount,availableamount",
				new QFilter[] { new QFilter("id", "in", draftBillIds) });
		// Starts as an empty map, so when the query returns nothing every get below returns null
		// and the display fields stay unchanged.
		Map<Long, DynamicObject> idAndDyMap = new HashMap<Long, DynamicObject>(8);
		if (EmptyUtil.isNoEmpty(draftDyArr)) {
			idAndDyMap = draftDyArr.stream().collect(Collectors.toMap(x -> x.getLong("id"), x -> x));
		}
		//收集汇票到期日
		Set<Date> dateSet = new HashSet<>(4);
		for (int i = 0; i < size; i++) {
			// 初始化汇票金额、汇票起始止跳号
			DynamicObject draftBill = entrys.get(i).getDynamicObject("draftbill");
			//获取旧电票状态
			String eledraftstatus = draftBill.getString("eledraftstatus");
			//获取新电票状态
			String eledraftstatusNew = draftBill.getString("eledraftstatusnew");
			BigDecimal billamount = (BigDecimal)this.getModel().getValue("billamt",i);
			String oldelestatus = (String)this.getModel().getValue("billoldelestatus",i);
			// compareTo treats 0 and 0.00 alike, so a zero or missing billamt is replaced by the
			// draft's availableamount, for example 0.00 becomes 5000. A non-zero amount already on
			// the row is kept.
			if (null == billamount || BigDecimal.ZERO.compareTo(billamount) == 0) {
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "billamt", draftBill.getBigDecimal("availableamount"),i);
			}
			// billoldelestatus is filled only once. It takes the old electronic status first and,
			// for a split electronic bill, is overwritten with the new status. Later binds keep
			// whatever is stored.
			if (EmptyUtil.isEmpty(oldelestatus)){
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "billoldelestatus", eledraftstatus,i);
				boolean isSplitAndEleBill = false;
				isSplitAndEleBill = isSplitAndEleBill(draftBill);

				if (isSplitAndEleBill){
					TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "billoldelestatus", eledraftstatusNew,i);
				}
			}
			// currDraft is null when the draft was not returned by the query; the six display
			// fields for that row are then left as they are.
			DynamicObject currDraft = idAndDyMap.get(draftBill.getLong("id"));
			if (EmptyUtil.isNoEmpty(currDraft)) {
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "billamountfield", currDraft.getBigDecimal("amount"),i);
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "subbillrangefield", currDraft.getString("subbillrange"),i);
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "subbillquantityfield", currDraft.getLong("subbillquantity"),i);
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "subbillstartflagfield", currDraft.getLong("subbillstartflag"),i);
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "subbillendflagfield", currDraft.getLong("subbillendflag"),i);
				TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "billnofield", currDraft.getString("billno"),i);
			}
			// Only non-null expiry dates go into the set, and equal dates collapse into one, so
			// the maximum is taken over distinct dates.
			Date expireDate = draftBill.getDate("draftbillexpiredate");
			if (EmptyUtil.isNoEmpty(expireDate)){
				dateSet.add(expireDate);
			}
		}
		Set<String> tradeSet = new HashSet<>(2);
		tradeSet.add(DraftTradeTypeEnum.DISCOUNT.getValue());
		tradeSet.add(DraftTradeTypeEnum.PAYINTEREST.getValue());
		FormShowParameter sp = this.getView().getFormShowParameter();
		OperationStatus status = sp.getStatus();
		// 贴现与付息的期限计算
		if (EmptyUtil.isNoEmpty(dateSet) && OperationStatus.ADDNEW.equals(status) && (tradeSet.contains(tradetypeStr) || tradeSet.contains(tradeType))){
			Date maxDate = dateSet.stream().max(Date::compareTo).orElse(null);
			DynamicObject draftTradeBill = this.getModel().getDataEntity(true);
			DynamicObject company = draftTradeBill.getDynamicObject("company");
			Integer diffDay = TradeBillWorkcalendarHelper.getDiffDayForWorkcalendar(DateUtils.getDataFormat(maxDate, true), company);
			// Unlike the row writes above, setValue fires change events for discount_days.
			this.getModel().setValue("discount_days", diffDay);
		}
		// 缓存选择的票据
		this.getPageCache().put("selectedDraft", JSON.toJSONString(draftBillIds));
		showRecBody();
		//初始化付款对象（单文本框和单据文本框）
		String payeeType = this.getModel().getDataEntity().getString("payeetype");
		// An empty payeetype defaults the single text box to OTHER, so the visibility block below
		// always has a value to test.
		if (StringUtils.isEmpty(payeeType)) {
			this.getModel().setValue("payeetypetext", PayeeTypeEnum.OTHER.getValue());
		} else {
			this.getModel().setValue("payeetypetext",payeeType);
		}
		// 有来源单时，置灰付款对象，隐藏被背书人文本
		if(this.getModel().getDataEntity().getLong("sourcebillid") != 0){
			this.getView().setEnable(Boolean.valueOf(false),new String[]{"payeetypetext"});
			this.getView().setVisible(false, new String[]{"beendorsortext"});
		}
		Object payeetypetext = this.getModel().getValue("payeetypetext");
		if (EmptyUtil.isNoEmpty(payeetypetext)) {
			// OTHER shows the free-text endorsee and enables bank; any other payee type shows the
			// basedata endorsee and disables bank.
			if(PayeeTypeEnum.OTHER.getValue().equals(payeetypetext.toString())){
				this.getView().setVisible(Boolean.TRUE, new String[]{"beendorsortext"});
				this.getView().setVisible(Boolean.FALSE, new String[]{"beendorsor"});
				this.getView().setEnable(Boolean.TRUE, new String[]{"bank"});
			}else{
				this.getView().setVisible(Boolean.TRUE, new String[]{"beendorsor"});
				this.getView().setVisible(Boolean.FALSE,new String[]{"beendorsortext"});
				this.getView().setEnable(Boolean.FALSE, new String[]{"bank"});
			}
		}

		DynamicObject draftTypeObj = (DynamicObject) this.getModel().getValue("drafttype");
		if (null == draftTypeObj) {
			// With no drafttype the method returns here, so the split, payinterest, credit-use,
			// rptype and pledgee default steps below are all skipped.
			return;
		}

		selectTradeType(draftTypeObj);

		//融资类别
		initRefund(this.getModel().getDataEntity(true).getString("tradetype"));
		
		setPledgeMustInput();
		
		// 票据拆分
		Object tradeTypeStr = this.getModel().getValue("tradetype");
		if (OperationStatus.ADDNEW.equals(status) && "billsplit" .equals(tradeTypeStr) ) {
			// A split on a new bill accepts at most one draft row; a second row stops binding with
			// the localized message TradeBillTplEdit_24.
			if (entrys.size()>1) {
				throw new KDBizException(ResManager.loadKDString("\u7968\u636e\u62c6\u5206\u53ea\u80fd\u9009\u62e9\u4e00\u6761\u7968\u636e", "TradeBillTplEdit_24",
						"tmc-cdm-formplugin", new Object[0]));
			}
			fillSplitBillData();
			
			// For an equal split, row 0's billamt is taken from the sub-entry at index 1, after
			// fillSplitBillData has built the sub-entries.
			boolean isequalsplit = (Boolean)this.getModel().getValue("isequalsplit");
			if (isequalsplit) {
				DynamicObjectCollection subEntrys = (DynamicObjectCollection)this.getModel().getValue("subentrys");
				BigDecimal e_subBillAmount = subEntrys.get(1).getBigDecimal("e_subbillamount");
			    this.getModel().setValue("billamt", e_subBillAmount, 0);
			}
			fillDisBillDataByEntry(entrys,false);
			
			calculateDraftBillCount();
		}
		// 付息
		if (OperationStatus.ADDNEW.equals(status) &&"payinterest" .equals(tradeTypeStr) ) {
			//锁定交易类型
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"tradetype"});
			//锁定融资类型
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"rptype"});
			//锁定票据类型
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"drafttype"});
			//根据分录数设置贴现分录是否可编辑
			if (size < 1) {
				// iseditdiscountentry is 0 when no draft rows exist and 1 otherwise.
				this.getModel().setValue("iseditdiscountentry", 0);
			} else {
				this.getModel().setValue("iseditdiscountentry", 1);
			}
		}
		// 质押，贴现进入，初始化被背书人
		if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr)
				||DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeTypeStr)){
			setBeendorsorInfo();
		}
		//	票据拆分单暂存状态下，锁定除最后一行外的子票金额
		if(DraftTradeTypeEnum.BILLSPLIT.getValue().equals(this.getModel().getValue("tradetype"))
				&& "A".equalsIgnoreCase(this.getModel().getValue("billstatus").toString())){
			Object subEntrys = this.getModel().getValue("subentrys");
			if(EmptyUtil.isNoEmpty(subEntrys)){
				DynamicObjectCollection subEntrysDys =  (DynamicObjectCollection)subEntrys;
				for(int i=0;i<subEntrysDys.size()-1;i++){
					this.getView().setEnable(Boolean.valueOf(false),i,new String[]{"e_subbillamount"});
				}
			}
		}
		
		// 由应收/应付票据生成的暂存付息单，锁定交易类型、融资类型和票据类型
		if(DraftTradeTypeEnum.PAYINTEREST.getValue().equals(this.getModel().getValue("tradetype"))){
			DynamicObject dataEntity = this.getModel().getDataEntity();
			boolean billstatus = "A".equalsIgnoreCase(dataEntity.getString("billstatus"));
			String source = dataEntity.getString("source");
			// The source is matched without regard to case; only bills from receivable or payable
			// sources in status A get the three locks.
			boolean fromPayOrRec = "receiablebill".equalsIgnoreCase(source) || "payablebill".equalsIgnoreCase(source);
			if(fromPayOrRec && billstatus){
				this.getView().setEnable(Boolean.valueOf(false),new String[]{"tradetype"});
				this.getView().setEnable(Boolean.valueOf(false),new String[]{"rptype"});
				this.getView().setEnable(Boolean.valueOf(false),new String[]{"drafttype"});
			}
		}
		if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr)){
			visibleDiscountInfo();
		}

		String source = (String) this.getModel().getValue("source");
		//业务申请生成的贴现、质押单，禁止选择、删除票据及修改交易金额
		if (EmptyUtil.isNotEmpty(source) && source.equals("bizapply")) {
			if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr) || DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeTypeStr)) {
				getView().setEnable(Boolean.valueOf(false), new String[]{"selectdraft"});
				getView().setEnable(Boolean.valueOf(false), new String[]{"deleteentry"});

				for (int i = 0; i < size; i++) {
					getView().setEnable(Boolean.valueOf(false), i, new String[]{"billamt"});
				}
			}
		}
		fillVisibleAndDataForPledge();
		DynamicObject creditlimit = getModel().getDataEntity().getDynamicObject("creditlimited");
		if(EmptyUtil.isNoEmpty(creditlimit)){
	        // 加载融资占用记录
	        long billId = getModel().getDataEntity().getLong("id");
			// Counts as discount if either the value read earlier or the current model value is
			// discount, so a change made by the steps above is still seen.
			boolean isDiscount = ("discount".equals(tradeTypeStr) || "discount".equals(getModel().getValue("tradetype")));
			loadCreditUse(billId, isDiscount);
		}

		// The deposit entry is prepared only for new payoff bills; bills already saved keep their
		// stored deposit rows.
		if (OperationStatus.ADDNEW.equals(status) && DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeTypeStr)) {
			displayDepositEntry();
		}
		if (OperationStatus.ADDNEW.equals(status)) {
			setOppAccName(tradeTypeStr);
		}
		//算头算尾
		if (OperationStatus.ADDNEW.equals(status) && DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeTypeStr)) {
			this.getModel().setValue("iseditdiscountentry", 1);
		}
		// These two defaults also end afterCreateNewData, so they run last on both paths.
		setrpty();

		setPledgeeTypeBaseDefault();
    }

	//融资类别为空时，取第一条分录票据的融资类别
	public void fillRpType(){
		// Fills rptype only when it is empty and rows exist, and copies it from the first row's
		// draft alone. If that draft is null, rptype stays empty even when later rows have one.
		// The write fires no change event.
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
		Object rpType = this.getModel().getValue("rptype");
		if (EmptyUtil.isEmpty(rpType) && EmptyUtil.isNoEmpty(entrys)) {
			DynamicObject draftBillDy = entrys.get(0).getDynamicObject("draftbill");
			if (null != draftBillDy) {
				String rpTypeStr = draftBillDy.getString("rptype");
				setValWithoutPropChgEvt(this.getView(), this.getModel(), "rptype", rpTypeStr);
			}
		}
	}

	//保证金抵扣分录显示控制
	private void displayDepositEntry(){
		// When depositdeduct is on, the deposit rows are filled, and dpdeductamount is required
		// only when exactly one deposit row results. When it is off, the rows are deleted,
		// deductamount is reset to 0 and the field is no longer required.
		boolean depositDeduct = (Boolean)getModel().getValue("depositdeduct");
		AmountEdit control = (AmountEdit) getView().getControl("dpdeductamount");
		if (depositDeduct) {
			fillDepositDataEntry();
		    if(isOnlyOneSuretyEntry()){
		    	control.setMustInput(true);
			}
		}else {
			this.getModel().deleteEntryData("depositentry");
			this.getModel().setValue("deductamount", 0);
			control.setMustInput(false);
		}
	}

	private boolean isOnlyOneSuretyEntry(){
		DynamicObjectCollection exitSuretyEntries = this.getModel().getEntryEntity("depositentry");
		// True only for exactly one row; an empty entry or two or more rows both give false.
		if(EmptyUtil.isNoEmpty(exitSuretyEntries) && exitSuretyEntries.size()==1){
			return true;
		}
		return false;
	}
}
