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
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.cdm.common.bean.CreditLimitF7ResBean;
import kd.tmc.cdm.common.bean.CreditLimitUseBean;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.PayeeTypeEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.BankAccountHelper;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.ListConstructorHelper;
import kd.tmc.cdm.common.helper.PayerHelper;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.cdm.common.helper.TradeBillWorkcalendarHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.surety.SuretyEntryIntInfo;
import kd.tmc.fbp.common.param.ParamMap;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * Instance state is pendingOption and skipPropChange; every other field is static and shared by
 * all open forms.
 */
@SuppressWarnings("unchecked")
public class TradeBillTplEdit extends AbstractTmcBillEdit {

	/**
	 * Shared class-level logger; the handler writes trace lines for trade type, bill type and
	 * account-maintenance lookups to it. It also records the voucher flag, the errors from the
	 * discount-failure save, and, for the finish-date branch and callDraftSave, the returned date
	 * and any save failure.
	 */
	private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);
	/**
	 * 缓存（内部使用）
	 */
	private static final String CACHE_COMPANY = "company";
    /**
     * Turns a percentage into a fraction by multiplying, e.g. a rate of 3.65 becomes 0.0365.
     */
    private static final BigDecimal PERCENT = new BigDecimal("0.01");
    /**
     * Smallest split amount the billamt branch accepts; a split amount is valid only when it lies
     * between this value and the draft's own amount, both ends included.
     */
    private static final BigDecimal STANDARAMOUNT = new BigDecimal("0.01");
    private static final int PRESION = 10;
    private static final String OPT_VAR_CONFIRMED = "cdm_op_confirmed";
    /**
     * Option of the operation last cancelled for a confirm dialog, kept so the confirm callback
     * can rerun it. Each confirm branch overwrites it, so when several dialogs are raised in one
     * pass only the last assignment survives. consumePendingOption reads it once for the
     * confirmed re-invocation and resets it to null, so no later confirmation reuses it.
     */
    private OperateOption pendingOption;
    private static final String CACHE_TRADETYPE = "tradeType";
    private static final String CACHE_BIZDATE = "bizdate";
    private static final String CACHE_DRAFTTYPE = "draftType";
    /**
     * 缓存的交易类型的key
     */
    private static final String TRADETYPECACHE = "tradetypeCache";
	//操作成功后需刷新页面的操作标识集合
	private static final String[] needUpdateOpKeyArr = new String[]{"save", "submit", "submitele", "drawbillsave", "canceldrawbill", "audit", "unaudit", "drawbillfail", "repay", "rejectrefund", "syncebstatus"};
    /**
     * Field keys whose change makes a previously computed bank interest stale; updateBankInterest
     * zeroes interest only when the changed key is in this list.
     */
    private static final List<String> updateBankInterestPayKeyList = Arrays.asList(new String[]{"rate", "interestday", "discount_days", "agreerate", "bizdate", "rptype", "drafttype", "draftbill", "dis_days"});
    /**
     * 需要校验关联付款单的交易类型: the trade-type values of PAYOFF, PAYINTEREST and REFUND.
     * Built from DraftTradeTypeEnum values when the class loads, so the list follows the enum
     * rather than fixed strings. getDraftQFilters and the draft-selection callback check the
     * current trade type against this list.
     */
    private static final List<String> payBillTradeKeyList = Arrays.asList(new String[]{DraftTradeTypeEnum.PAYOFF.getValue(), DraftTradeTypeEnum.PAYINTEREST.getValue(), DraftTradeTypeEnum.REFUND.getValue()});
	/**
	 * Static, so one value is shared by every instance of this plugin in the JVM; the bankacct
	 * branch reads it and then always sets it back to false.
	 *
	 * 是否已设置银行
	 */
	private static boolean isSetbank = false;
	/**
	 * 跳过属性改变事件标志,避免二次调用: while it is true, propertyChanged skips the next property
	 * change event and lowers it again. Methods that write to the model set it to true just before
	 * a setValue call, marking that write as made by code rather than by the user: for example
	 * reCalcSubFirstLineData before it writes the recalculated amount into row 0, clearBankAmt
	 * before each zeroing setValue, and the deposit interest code before it writes dinterestamount,
	 * which it does only when the new value differs from the row's current one. setBeendorsor sets
	 * it back to false after its write, and a few propertyChanged branches lower it themselves.
	 */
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
		ComboEdit deductTypeEdit = this.getView().getControl("deducttype");
		if(DraftTradeTypeEnum.PAYOFF.getValue().equals(this.getModel().getValue("tradetype"))){
			deductTypeEdit.setMustInput(true);
		}else{
			deductTypeEdit.setMustInput(false);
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
		String tradetypeStr = this.getModel().getDataEntity(true).getString("tradetype");
		// 付息时显示出票行文本，隐藏出票行及贴现利率、计息天数
        if (DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType) || DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradetypeStr)) {
        	this.getView().setVisible(Boolean.TRUE, new String[]{"drawerbank"});
        	this.getView().setVisible(Boolean.FALSE, new String[]{"drawerbankid", "dis_rate", "dis_interestday"});
        }
        //清分方式:付款是必填
        ComboEdit deductTypeEdit = this.getView().getControl("deducttype");
		if(DraftTradeTypeEnum.PAYOFF.getValue().equals(tradetypeStr)){
			deductTypeEdit.setMustInput(true);
		}else{
			deductTypeEdit.setMustInput(false);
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

	/*
	 * Drives a draft trade bill edit form by reading the form model's draft type, trade type and entry
	 * rows to decide which fields show, which trade types the combo offers, and what the pay-bill
	 * entry holds. For refund trades the pay-bill entry is rebuilt from one of three sources (saved
	 * entry rows, source-bill tracking, or a per-draft-bill lookup), and the newest pay bill found
	 * becomes a single row. The row's values come from a positional TableValueSetter. Closing the form
	 * skips the data-change check when a page-cache flag is set. Two helpers check split and
	 * electronic bill conditions. All helpers work on the shared model and view of the current form.
	 */

	/**
	 * Returns true only when the given draft bill has issplit set and the form's current draft
	 * type has billmedium equal to "2"; an empty draft type always yields false, whatever the
	 * bill's flag.
	 */
	private boolean isSplitAndEleBill(DynamicObject draftBill) {
		boolean isSplitAndEleBill = false;
		boolean isSplit = draftBill.getBoolean("issplit");
		DynamicObject draftType = (DynamicObject)getModel().getValue("drafttype");
		if(EmptyUtil.isNoEmpty(draftType)) {
			String billmedium = draftType.getString("billmedium");
			if("2".equals(billmedium) && isSplit) {
				isSplitAndEleBill =true;
			}
		}
		return isSplitAndEleBill;
	}

	/**
	 * Applies the same billmedium "2" test as isSplitAndEleBill, but pairs it with the form's own
	 * tradetype being BILLSPLIT instead of a draft bill's issplit flag, so it needs no bill
	 * argument.
	 */
	private boolean isNeedEqualSplitBill() {
		boolean isSplitAndEleBill = false;
		DynamicObject draftType = (DynamicObject)getModel().getValue("drafttype");
		String tradeTypeStr = (String)getModel().getValue("tradetype");
		if(EmptyUtil.isNoEmpty(draftType)) {
			String billmedium = draftType.getString("billmedium");
			if("2".equals(billmedium) && DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeTypeStr)) {
				isSplitAndEleBill =true;
			}
		}
		return isSplitAndEleBill; 
	}

	/**
	 * Hides the payee type, endorsee, bank account, bank and bank code fields along with their
	 * text labels, one setVisible call per key; the order of the calls has no effect.
	 */
	private void setBeendorsorInfo() {
		getView().setVisible(Boolean.FALSE, new String[]{"payeetypetext"});
		getView().setVisible(Boolean.FALSE, new String[]{"payeetype"});
		getView().setVisible(Boolean.FALSE, new String[]{"beendorsortext"});
		getView().setVisible(Boolean.FALSE, new String[]{"beendorsor"});
		getView().setVisible(Boolean.FALSE, new String[]{"bankacct"});
		getView().setVisible(Boolean.FALSE, new String[]{"bank"});
		getView().setVisible(Boolean.FALSE, new String[]{"bankcode"});
	}

	/**
	 * 贴现信息可见
	 */
	private void visibleDiscountInfo() {
		// Shows the rate, interest days, discount amount, receiving body and bank account fields;
		// nothing in this method hides any other field.
		getView().setVisible(Boolean.TRUE, new String[]{"rate"});
		getView().setVisible(Boolean.TRUE, new String[]{"interestday"});
		getView().setVisible(Boolean.TRUE, new String[]{"discamt"});
		getView().setVisible(Boolean.TRUE, new String[]{"recbody"});
		getView().setVisible(Boolean.TRUE, new String[]{"bankaccount"});
	}

	/**
	 * Acts only when propValue equals the REFUND value and the entrys entry has at least one row;
	 * otherwise the form is left unchanged.
	 */
	private void initRefund(String propValue) {

		if (DraftTradeTypeEnum.REFUND.getValue().equals(propValue)) {
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
			if (entrys != null && entrys.size() > 0) {
				// The header rptype is taken from the first entry row's draft bill only, and the
				// pay-bill entry is rebuilt only after that value is set.
				this.getModel().setValue("rptype", entrys.get(0).getDynamicObject("draftbill").getString("rptype"));
				this.initPayBillEntry();
			}
		}

	}

	/**
	 * Rebuilds paybillentry from the first source that applies: pay-bill ids already saved for
	 * this trade bill, else source-tracked cas_paybill ids when isrejectrefundgen is set, else ids
	 * that DraftHelper finds for each draft bill in entrys.
	 */
	private void initPayBillEntry() {
		// Checks the trade type on the data entity itself, so calling this method on a non-refund
		// bill leaves the existing entry rows untouched.
		if (!DraftTradeTypeEnum.REFUND.getValue().equals(this.getModel().getDataEntity().getString("tradetype"))) {
			return;
		}
		long draftTradeBillId = this.getModel().getDataEntity().getLong("id");
		QFilter filter = new QFilter("id", "=", draftTradeBillId);
		// Reads the saved pay-bill ids of this trade bill by its id; each result row carries one
		// paybillentry.paybillid.
		DynamicObjectCollection payBills = QueryServiceHelper.query("cdm_drafttradebill","paybillentry.paybillid",filter.toArray());
		boolean isUseDataBase=false;
		if(EmptyUtil.isNoEmpty(payBills))
		{
		 // The database is used as the source if any row holds a paybillid that EmptyUtil counts
		 // as non-empty.
		 isUseDataBase = payBills.stream().anyMatch(s -> EmptyUtil.isNoEmpty(s
				.getLong("paybillentry.paybillid")));
		}
		List<Long> paybillIds = new ArrayList<>(16);
		String entryName="paybillentry";
		// The entry is cleared before any source is read, so the old rows are gone on every path,
		// even when no ids are found afterwards.
		this.getModel().deleteEntryData(entryName);
		if (isUseDataBase) {
			paybillIds.addAll(
					payBills.stream().map(s -> s.getLong("paybillentry.paybillid")).collect(Collectors.toList()));
		}
		else {
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
			boolean isrejectrefundgen = (boolean) this.getModel().getValue("isrejectrefundgen");
			// With reject-refund generation, the ids come from the source bills tracked for this
			// trade bill, and only the entries keyed cas_paybill are kept.
			if (isrejectrefundgen && EmptyUtil.isNoEmpty(draftTradeBillId)) {
				Map<String, HashSet<Long>> sourceBillsMap = BFTrackerServiceHelper
						.findSourceBills("cdm_drafttradebill", new Long[] { draftTradeBillId });
				if (EmptyUtil.isNoEmpty(sourceBillsMap)) {
					HashSet<Long> payBillIds = sourceBillsMap.get("cas_paybill");
					if (EmptyUtil.isNoEmpty(payBillIds)) {
						paybillIds.addAll(payBillIds);
					}
				}
			}
			else {
				// Otherwise every entrys row's draft bill id is passed to DraftHelper.getBillIds
				// with true and "cas_paybill", and all results are appended to one list; ids from
				// different draft bills are not de-duplicated.
				entrys.stream().map(item -> {
					return item.getDynamicObject("draftbill").getLong("id");
				}).forEach(draftBillId -> {
					paybillIds.addAll(DraftHelper.getBillIds(draftBillId, true, "cas_paybill"));
				});
			}
		}
		// An empty id list ends the method here, leaving paybillentry empty after the earlier
		// delete.
		if (paybillIds.size() > 0) {
			DynamicObject[] paybills = TmcDataServiceHelper.load(paybillIds.toArray(),
					EntityMetadataCache.getDataEntityType("cas_paybill"));
			List<DynamicObject> paybillList = Arrays.stream(paybills).collect(Collectors.toList());
			// The comparator compares the second bill's createtime to the first's, so the order is
			// newest first; for example, a bill created later sorts ahead of one created earlier.
			Collections.sort(paybillList, new Comparator<DynamicObject>() {
				@Override
				public int compare(DynamicObject bill1, DynamicObject bill2) {
					Date createtime1 = bill1.getDate("createtime");
					Date createtime2 = bill2.getDate("createtime");
					
					return createtime2.compareTo(createtime1);
				}
			});
			AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
			// This suffix is appended to base-data property names in getTableValueSetter, so, for
			// example, "currency" + ".id" reads the referenced currency's id.
			String doid = ".id";
			
			// The batch row creation sits between beginInit and endInit, and updateView then
			// refreshes the entry on screen.
			model.beginInit();
			// Only the first, newest pay bill is turned into a row, so the entry ends with exactly
			// one row whenever any ids were found.
			TableValueSetter vs = getTableValueSetter(paybillList.get(0),doid);
	        model.batchCreateNewEntryRow(entryName, vs);
	        model.endInit();
	        this.getView().updateView(entryName);
		}

	}

	/**
	 * Builds a one-row TableValueSetter whose field names are "pay" joined to a suffix; the values
	 * in addRow are matched to those fields by position, so adding, removing or reordering a field
	 * needs the same change at the same index in the value array.
	 */
	private TableValueSetter getTableValueSetter(DynamicObject paybill,String doid) {
		TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField(String.join("", "pay", "orgname"), new Object[0]);
        vs.addField(String.join("", "pay", "billno"), new Object[0]);
        vs.addField(String.join("", "pay", "billstatus"), new Object[0]);
        vs.addField(String.join("", "pay", "priority"), new Object[0]);
        vs.addField(String.join("", "pay", "bizdate"), new Object[0]);
        vs.addField(String.join("", "pay", "paymenttypename"), new Object[0]);
        vs.addField(String.join("", "pay", "payeenumber"), new Object[0]);
        vs.addField(String.join("", "pay", "payeracctbank"), new Object[0]);
        vs.addField(String.join("", "pay", "payeracctcash"), new Object[0]);
        vs.addField(String.join("", "pay", "payerbankname"), new Object[0]);
        vs.addField(String.join("", "pay", "actpayamt"), new Object[0]);
        vs.addField(String.join("", "pay", "currency"), new Object[0]);
        vs.addField(String.join("", "pay", "exchangerate"), new Object[0]);
        vs.addField(String.join("", "pay", "basecurrency"), new Object[0]);
        vs.addField(String.join("", "pay", "localamt"), new Object[0]);
        vs.addField(String.join("", "pay", "payeename"), new Object[0]);
        vs.addField(String.join("", "pay", "payeebanknum"), new Object[0]);
        vs.addField(String.join("", "pay", "payeebankname"), new Object[0]);
        vs.addField(String.join("", "pay", "settletypename"), new Object[0]);
        vs.addField(String.join("", "pay", "settletnumber"), new Object[0]);
        vs.addField(String.join("", "pay", "draftbill"), new Object[0]);
        vs.addField(String.join("", "pay", "description"), new Object[0]);
        vs.addField(String.join("", "pay", "auditorname"), new Object[0]);
        vs.addField(String.join("", "pay", "auditdate"), new Object[0]);
        vs.addField(String.join("", "pay", "cashiername"), new Object[0]);
        vs.addField(String.join("", "pay", "paydate"), new Object[0]);
        vs.addField(String.join("", "pay", "iscommitbe"), new Object[0]);
        vs.addField(String.join("", "pay", "commitbetime"), new Object[0]);
        vs.addField(String.join("", "pay", "bankpaystatus"), new Object[0]);
        vs.addField(String.join("", "pay", "bankreturnmsg"), new Object[0]);
        vs.addField(String.join("", "pay", "isrefund"), new Object[0]);
        vs.addField(String.join("", "pay", "bankcheckflag"), new Object[0]);
        vs.addField(String.join("", "pay", "sourcetype"), new Object[0]);
        vs.addField(String.join("", "pay", "sourcebilltype"), new Object[0]);
        vs.addField(String.join("", "pay", "sourcebillnumber"), new Object[0]);
        vs.addField(String.join("", "pay", "isvoucher"), new Object[0]);
        vs.addField(String.join("", "pay", "isarchive"), new Object[0]);
        vs.addField(String.join("", "pay", "entrance"), new Object[0]);
        vs.addField(String.join("", "pay", "expectdate"), new Object[0]);
        vs.addField(String.join("", "pay", "creatorname"), new Object[0]);
        vs.addField(String.join("", "pay", "createtime"), new Object[0]);
        vs.addField(String.join("", "pay", "vouchernum"), new Object[0]);
        vs.addField(String.join("", "pay", "iscrosspay"), new Object[0]);
        vs.addField(String.join("", "pay", "isdiffcur"), new Object[0]);
        vs.addField(String.join("", "pay", "crosstrantypename"), new Object[0]);
        vs.addField(String.join("", "pay", "agreedrate"), new Object[0]);
        vs.addField(String.join("", "pay", "contractno"), new Object[0]);
        vs.addField(String.join("", "pay", "feepayer"), new Object[0]);
        vs.addField(String.join("", "pay", "feeactbankname"), new Object[0]);
        vs.addField(String.join("", "pay", "feecurrency"), new Object[0]);
        vs.addField(String.join("", "pay", "fee"), new Object[0]);
        vs.addField(String.join("", "pay", "dpcurrency"), new Object[0]);
        vs.addField(String.join("", "pay", "totalpayamt"), new Object[0]);
        vs.addField(String.join("", "pay", "iswaitsche"), new Object[0]);
        vs.addField(String.join("", "pay", "payernumber"), new Object[0]);
        // Entry field names and source properties differ in a few places: payuniformsocialcredit
        // reads uniformsocialcreditcode, paysettleorgname reads entry.settleorg.name, and
        // paybillid gets the bill's primary key.
        vs.addField(String.join("", "pay", "uniformsocialcredit"), new Object[0]);
        vs.addField(String.join("", "pay", "settleorgname"), new Object[0]);
        vs.addField(String.join("", "pay", "billid"), new Object[0]);
        // Values are read with typed getters that match each field: dates for the date fields,
        // BigDecimal for amounts and rates, the draftbill collection as a whole, and strings for
        // the rest, including several flag fields.
        vs.addRow(new Object[]{
        		paybill.getString("org.name"),
        		paybill.getString("billno"),
        		paybill.getString("billstatus"),
        		paybill.getString("priority"),
        		paybill.getDate("bizdate"),
        		paybill.getString("paymenttype.name"),
        		paybill.getString("payeenumber"),
        		paybill.getString("payeracctbank"+doid),
        		paybill.getString("payeracctcash"+doid),
        		paybill.getString("payerbank.name"),
        		paybill.getBigDecimal("actpayamt"),
        		paybill.getString("currency"+doid),
        		paybill.getBigDecimal("exchangerate"),
        		paybill.getString("basecurrency"+doid),
        		paybill.getBigDecimal("localamt"),
        		paybill.getString("payeename"),
        		paybill.getString("payeebanknum"),
        		paybill.getString("payeebankname"),
        		paybill.getString("settletype.name"),
        		paybill.getString("settletnumber"),
        		paybill.getDynamicObjectCollection("draftbill"),
        		paybill.getString("description"),
        		paybill.getString("auditor.name"),
        		paybill.getDate("auditdate"),
        		paybill.getString("cashier.name"),
        		paybill.getDate("paydate"),
        		paybill.getBoolean("iscommitbe"),
        		paybill.getDate("commitbetime"),
        		paybill.getString("bankpaystatus"),
        		paybill.getString("bankreturnmsg"),
        		paybill.getString("isrefund"),
        		paybill.getString("bankcheckflag"),
        		paybill.getString("sourcetype"),
        		paybill.getString("sourcebilltype"),
        		paybill.getString("sourcebillnumber"),
        		paybill.getString("isvoucher"),
        		paybill.getString("isarchive"),
        		paybill.getString("entrance"),
        		paybill.getDate("expectdate"),
        		paybill.getString("creator.name"),
        		paybill.getDate("createtime"),
        		paybill.getString("vouchernum"),
        		paybill.getString("iscrosspay"),
        		paybill.getString("isdiffcur"),
        		paybill.getString("crosstrantype.name"),
        		paybill.getBigDecimal("agreedrate"),
        		paybill.getString("contractno"),
        		paybill.getString("feepayer"),
        		paybill.getString("feeactbank.name"),
        		paybill.getString("feecurrency"+doid),
        		paybill.getString("fee"),
        		paybill.getString("dpcurrency"+doid),
        		paybill.getBigDecimal("totalpayamt"),
        		paybill.getString("iswaitsche"),
        		paybill.getString("payernumber"),
        		paybill.getString("uniformsocialcreditcode"),
        		paybill.getString("entry.settleorg.name"),
        		paybill.getPkValue()
        });
        return vs;
	}

	/**
	 * Rebuilds the tradetype combo from the property's own item list, copying each value and name;
	 * when the draft type number is "105" or "106", the DISCOUNT, TRUSTEESHIP, BILLSPLIT,
	 * PAYINTEREST and RETRIEVE items are dropped, and any other number keeps every item.
	 */
	private void selectTradeType(DynamicObject drafttype) {
		// The number is kept as an Object and compared with the string literals through equals, so
		// only a String value "105" or "106" triggers the filtering.
		Object draftTypeNumber = drafttype.get("number");
		List<ComboItem> draftComboItems=new ArrayList<> (10);
		ComboEdit tradeTypeEdit = (ComboEdit)getControl("tradetype");
		List<ValueMapItem> comboItems = ((ComboProp)tradeTypeEdit.getProperty()).getComboItems();
		//过滤
		for (ValueMapItem comboItem : comboItems) {
			String comboItemValue = comboItem.getValue();
			if("105".equals(draftTypeNumber) || "106".equals(draftTypeNumber)) {
				if(DraftTradeTypeEnum.DISCOUNT.getValue().equals(comboItemValue) 
						|| DraftTradeTypeEnum.TRUSTEESHIP.getValue().equals(comboItemValue)
						|| DraftTradeTypeEnum.BILLSPLIT.getValue().equals(comboItemValue)
						|| DraftTradeTypeEnum.PAYINTEREST.getValue().equals(comboItemValue)
						|| DraftTradeTypeEnum.RETRIEVE.getValue().equals(comboItemValue)) continue;
			}
			ComboItem newComboItem = new ComboItem();
			newComboItem.setValue(comboItemValue);
			newComboItem.setCaption(comboItem.getName());
			draftComboItems.add(newComboItem);
		}
		// Replaces the items the control offers; the value currently stored in tradetype is not
		// changed here.
		tradeTypeEdit.setComboItems(draftComboItems);
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Any non-empty billamtChange entry in the page cache turns off the data-change check for
		// this close, after the base class has run its own handling.
		String billAmtChange = getPageCache().get("billamtChange");
		if(!StringUtils.isEmpty(billAmtChange)) {
			e.setCheckDataChange(false);
		}
	}

	/*
	 * Keeps the fields of a draft trade bill form consistent while the user edits them. Every property
	 * change enters propertyChanged, which reads the first change record and the full bill entity,
	 * then switches on the changed field to clear, fill, check or recalculate related values. The
	 * trade type decides which interest, collection, deposit and sub-bill calculations run. Payee,
	 * pledgee and interest-payer fields are resolved by their type into a bank account and opening
	 * bank. The handler's own setValue calls re-enter it, so the flag skipPropChange suppresses
	 * exactly one following event. getModel, getView, getControl and getPageCache are inherited from
	 * AbstractTmcBillEdit.
	 */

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
        DynamicObject draftTradeBill = model.getDataEntity(true);
        // Read after the model already holds the change, so inside the tradetype branch this is
        // the new trade type, not the old one.
        String tradeType = draftTradeBill.getString("tradetype");
        DynamicObject draftType = draftTradeBill.getDynamicObject("drafttype");
        String payeeTypeText = draftTradeBill.getString("payeetypetext");

        // Both flags are read once here. A branch that changes them through setValue still sees
        // the values they had when the event began.
        boolean iseditdiscountentry = getModel().getDataEntity().getBoolean("iseditdiscountentry");
        boolean ispaybyagree = getModel().getDataEntity().getBoolean("ispaybyagree");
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
                getPageCache().put(TRADETYPECACHE, tradeType);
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
                            QFilter companyFilter = new QFilter("company", "in", payee.getLong("id"));
                            accountFilter.add(companyFilter);

                            String[] acctStatuses = new String[] { "normal", "freeze" };
                            QFilter qFilter = new QFilter("acctstatus", "in", acctStatuses);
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
                    String pledgeeType = model.getDataEntity().getString("pledgeetype");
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
                            QFilter companyFilter = new QFilter("company", "in", payee.getLong("id"));
                            accountFilter.add(companyFilter);

                            String[] acctStatuses = new String[] { "normal", "freeze" };
                            QFilter qFilter = new QFilter("acctstatus", "in", acctStatuses);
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
                    this.getPageCache().put(CACHE_DRAFTTYPE, draftType.getPkValue().toString());
                }
                Date bizdate = draftTradeBill.getDate("bizdate");

                if (EmptyUtil.isNoEmpty(bizdate)) {
                    // Example: a business date on 5 March at 09:30 is stored as the text
                    // "<year>-03-05 09:30:00".
                    this.getPageCache().put(CACHE_BIZDATE, DateUtils.formatString(bizdate, "yyyy-MM-dd HH:mm:ss"));
                }
                DynamicObject company = draftTradeBill.getDynamicObject("company");
                if (!EmptyUtil.isEmpty(company)) {
                    this.getPageCache().put(CACHE_COMPANY, company.getPkValue().toString());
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
                initRefund((String) propValue);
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
                    DynamicObject draftTypeDy = getModel().getDataEntity().getDynamicObject("drafttype");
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
                        DynamicObject draft = entry.getDynamicObject("draftbill");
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
                    BigDecimal agreerate = this.getModel().getDataEntity().getBigDecimal("agreerate");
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
                        model.setValue("recbody", bankAcct.getDynamicObject("bank").getPkValue());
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
                    String payeeType = draftTradeBill.getString("payeetypetext");
                    switch (payeeType) {
                        case "bd_supplier":
                        case "bd_customer":
                            // The full supplier or customer record is loaded, because the selected
                            // reference does not carry its bank rows.
                            DynamicObject beendorsor = TmcDataServiceHelper.loadSingle(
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
                                                bank.getDynamicObject("bank").getPkValue());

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
                                                (accountmaintenances[0].getDynamicObject(
                                                        "billbank").getDynamicObject("bebank")).getPkValue());
                                    }
                                    model.setValue("bankcode",
                                            accountmaintenances[0].getString("billbankname"));
                                    logger.info("TradeBillTplEdit tradeType == endorse,accountmaintenances not empty"
                                            + ",bebank is ："
                                            + accountmaintenances[0].getDynamicObject("billbank")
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
                                        erPayers[0].getDynamicObject("payerbank").getPkValue());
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
                        DynamicObject pledgee = TmcDataServiceHelper.loadSingle(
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
                                    Object bebankId = (accountmaintenances[0]
                                            .getDynamicObject("billbank").getDynamicObject("bebank"))
                                                    .getPkValue();
                                    model.setValue("pledgeeopenbank", bebankId);
                                    this.queryBebankAndSetUnionNumber(bebankId);
                                }
                                logger.info(
                                        "TradeBillSaveService tradeType == pledge,accountmaintenances not empty,bebank is ："
                                                + accountmaintenances[0].getDynamicObject("billbank")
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
                DynamicObject payee = draftTradeBill.getDynamicObject("beendorsor");
                // Without a payee or without an account number, the bank, bankcode and
                // counter-party name are cleared and nothing is looked up.
                if (EmptyUtil.isEmpty(payee) || EmptyUtil.isEmpty(propValue)) {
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
                    DynamicObject internalOrg = BaseDataHelper.getInternalOrg(payee);
                    if (internalOrg != null) {
                        QFilter accountNumberFilter = new QFilter("account.bankaccountnumber", "=",
                                propValue);
                        DynamicObject[] accountmaintenances = TmcDataServiceHelper.load("am_accountmaintenance",
                                "id,bank,billbank,billbankname",
                                new QFilter[] { accountNumberFilter });
                        if (!EmptyUtil.isEmpty(accountmaintenances)) {
                            if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                                model.setValue("bank", (accountmaintenances[0]
                                        .getDynamicObject("billbank").getDynamicObject("bebank")).getPkValue());
                            }
                            model.setValue("bankcode",
                                    accountmaintenances[0].getString("billbankname"));
                            logger.info(
                                    "TradeBillTplEdit tradeType == endorse,accountmaintenances not empty" + ",bebank is ："
                                            + accountmaintenances[0].getDynamicObject("billbank")
                                            + ",billbankname is :"
                                            + accountmaintenances[0].getString("billbankname"));
                        } else {
                            // 通过银行账号获取收款银行
                            DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks",
                                    "bank",
                                    new QFilter[] { new QFilter("bankaccountnumber", "=", propValue) });
                            if (EmptyUtil.isNoEmpty(bankAccount)) {
                                DynamicObject bank = bankAccount.getDynamicObject("bank");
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
                        DynamicObject beendorsor = TmcDataServiceHelper.loadSingle(
                                payee.getPkValue(), payee.getDataEntityType().getName());
                        DynamicObjectCollection banks = beendorsor.getDynamicObjectCollection("entry_bank");
                        // The lookup runs only while the shared static flag is false, and the flag
                        // is always reset to false afterwards.
                        if (!TradeBillTplEdit.isSetbank) {
                            banks.stream()
                                    .filter(v -> v != null
                                            && v.getString("bankaccount").equals(propValue.toString()))
                                    .forEach(o -> model.setValue("bank",
                                            o.getDynamicObject("bank") == null ? null
                                                    : o.getDynamicObject("bank")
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
                            model.setValue("bank", (accountmaintenances[0]
                                    .getDynamicObject("billbank").getDynamicObject("bebank")).getPkValue());
                        }
                        model.setValue("bankcode", accountmaintenances[0].getString("billbankname"));
                        logger.info(
                                "TradeBillTplEdit tradeType == endorse,accountmaintenances not empty" + ",bebank is ："
                                        + accountmaintenances[0].getDynamicObject("billbank")
                                        + ",billbankname is :"
                                        + accountmaintenances[0].getString("billbankname"));
                    } else {
                        // 通过银行账号获取收款银行
                        DynamicObject bankAccount = TmcDataServiceHelper.loadSingle("bd_accountbanks", "bank",
                                new QFilter[] { new QFilter("bankaccountnumber", "=", propValue)
                                        .and(BankAccountHelper.getNormalBankStatusFilter()) });
                        if (EmptyUtil.isNoEmpty(bankAccount)) {
                            DynamicObject bank = bankAccount.getDynamicObject("bank");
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
                            : erPayeer.getDynamicObject("payerbank").getPkValue());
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
                    DynamicObject pledgeer = draftTradeBill.getDynamicObject("pledgeebase");
                    String pledgeType = draftTradeBill.getString("pledgeetype");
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
                                    DynamicObject bank = bankAccount.getDynamicObject("bank");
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
                                DynamicObject pledgeData = TmcDataServiceHelper.loadSingle(
                                        pledgeer.getPkValue(), pledgeer.getDataEntityType().getName());
                                DynamicObjectCollection banks = pledgeData.getDynamicObjectCollection("entry_bank");

                                // Rows before the match clear the bank data. If nothing matches,
                                // every row clears it and the fields end up empty.
                                for (DynamicObject bank : banks) {
                                    if (bank.getString("bankaccount").equals(propValue.toString())) {
                                        Object bankId = bank.getDynamicObject("bank").getPkValue();
                                        String bankNum = bank.getDynamicObject("bank").getString("number");
                                        this.fillBankDataWhenAccountChange(bankId, bankNum);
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
                                    "id,account,bank,billbank,billbankname",
                                    new QFilter[] { accountNumberFilter });
                            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                                model.setValue("beendorsortext",
                                        accountmaintenances[0]
                                                .getDynamicObject("account").getString("acctname"));
                                if (!EmptyUtil.isEmpty(accountmaintenances[0].getDynamicObject("billbank"))) {
                                    Object bebankId = (accountmaintenances[0]
                                            .getDynamicObject("billbank").getDynamicObject("bebank"))
                                                    .getPkValue();
                                    model.setValue("pledgeeopenbank", bebankId);
                                    this.queryBebankAndSetUnionNumber(bebankId);
                                }
                                logger.info(
                                        "TradeBillTplEdit tradeType == pledge,accountmaintenances not empty,bebank is ："
                                                + accountmaintenances[0].getDynamicObject("billbank")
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
                                    DynamicObject bank = bankAccount.getDynamicObject("bank");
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
                                .map(item -> item.getDynamicObject("fbasedataid").getLong("id"))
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
                        QFilter companyFilter = new QFilter("company", "in", payee.getLong("id"));
                        accountFilter.add(companyFilter);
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
                BigDecimal subbillStandarAmount_N = subEntrys.get(0)
                        .getDynamicObject("e_draftbill").getBigDecimal("standardbillamount");
                BigDecimal subbillFirstAmount = subEntrys.get(0)
                        .getBigDecimal("e_subbillamount").setScale(2, RoundingMode.DOWN);
                // Upper bound of the edit: the first package's amount plus the old amount, minus
                // one unit. Example: unit 0.01, first package 100.00, old value 20.00 gives
                // 119.99.
                BigDecimal rangeAmount = subbillFirstAmount.add(oldPropValue)
                        .subtract(subbillStandarAmount_N).setScale(2, RoundingMode.DOWN);
                // 金额范围在： 0.01 - 可调整值
                if (!EmptyUtil.isEmpty(propValue)) {
                    BigDecimal newPropValue = new BigDecimal(propValue.toString()).setScale(2, RoundingMode.DOWN);
                    long subbillFirstEndFlag = subEntrys.get(0).getLong("e_subbillendflag");
                    // Units moved by the edit. Example: unit 0.01, old 20.00, new 30.00 gives
                    // 1000, so the last row's end flag grows by 1000.
                    long changeNum = newPropValue.subtract(oldPropValue).divide(subbillStandarAmount_N).longValue();

                    int size = subEntrys.size();
                    // All writes in this branch target the last sub-entry row, whichever row fired
                    // the event.
                    int endLineSize = size - 1;
                    // 重新计算最后一行结束标识
                    long e_subbillendflag_N = subEntrys.get(endLineSize)
                            .getLong("e_subbillendflag")
                            + changeNum;
                    // 最后一行开始标识
                    long e_subbillStartflag_N = subEntrys.get(endLineSize)
                            .getLong("e_subbillstartflag");

                    // Set before the checks. The first error branch's write consumes it, the other
                    // two lower it again. When the checks pass, it is consumed by the
                    // e_subbillendflag write below.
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
                        skipPropChange = false;
                        break;
                    } else if (e_subbillendflag_N > subbillFirstEndFlag) {
                        // The new end flag may not pass the first package's end flag.
                        this.getView().showErrorNotification(ResManager.loadKDString("修改后结束标识大于开始标识，请重新修改数据",
                                "TradeBillTplEdit_31", "tmc-cdm-formplugin"));
                        skipPropChange = false;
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
                        public int compare(DynamicObject row1, DynamicObject row2) {
                            Integer seq1 = row1.getInt("Seq");
                            Integer seq2 = row2.getInt("Seq");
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
                        totalTansAmount = totalTansAmount.subtract(subEntrys.get(0).getBigDecimal("e_subbillamount"));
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
                boolean isAgree = getModel().getDataEntity().getBoolean("ispaybyagree");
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
                        DynamicObject beendorsor = TmcDataServiceHelper.loadSingle(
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
                                            bank.getDynamicObject("bank").getPkValue());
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
                                    erPayers[0].getDynamicObject("payerbank").getPkValue());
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

                DynamicObject payerinterest = draftTradeBill.getDynamicObject("payerofinterest");
                String agreepayertype = draftTradeBill.getString("agreepayertype");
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
                                DynamicObject bank = bankAccount.getDynamicObject("bank");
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
                        DynamicObject beendorsor = TmcDataServiceHelper.loadSingle(
                                payerinterest.getPkValue(), payerinterest.getDataEntityType().getName());
                        DynamicObjectCollection banks = beendorsor.getDynamicObjectCollection("entry_bank");
                        banks.stream()
                                .filter(v -> v != null && v.getString("bankaccount").equals(propValue.toString()))
                                .forEach(o -> model.setValue("payinteropenbank",
                                        o.getDynamicObject("bank") == null ? null
                                                : o.getDynamicObject("bank")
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
                            DynamicObject bank = bankAccount.getDynamicObject("bank");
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
                            : erPayeer.getDynamicObject("payerbank").getPkValue());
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
                BigDecimal billAmount = draftbill.getBigDecimal("amount");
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
                                    long disSelectDraftId = discountentry.get(i).getDynamicObject("dis_selectbillid").getLong("id");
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
                            getModel().setValue("billamt",STANDARAMOUNT,0); // 拆票金额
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

	/*
	 * Form plugin logic for a draft trade bill that keeps dependent fields consistent as the user
	 * edits. Field edits feed into handlers that fill or clear the deposit entry, revert out-of-range
	 * amounts, zero or recompute interest figures, and fill the pledgee's bank and union number. Row
	 * deletion in the draft entry "entrys" prunes the discount-interest entry, refills deposits and
	 * reruns the totals and interest chain. The handlers share the skipPropChange flag, which is
	 * raised just before the plugin writes a value back into the model itself.
	 */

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
            long billTypeId = propValue.getLong("id");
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
        String tradeType = getModel().getDataEntity().getString("tradetype");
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
        DynamicObject draftType = (DynamicObject) this.getModel().getValue("drafttype");
        if (null != draftType && Objects.equals(draftType.get("billmedium"), BillMediumEnum.ELECTRIC.getValue())) {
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
        String tradeTypeStr = getModel().getDataEntity(true).getString("tradetype");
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

	/*
	 * Edit-page logic for a draft trade bill that checks operations before they run and reacts after
	 * they finish. beforeDoOperation cancels operations on stale data or missing header fields. For
	 * risky submits or draft changes it stores the operation's option in pendingOption, opens a
	 * confirm dialog keyed to a callback name and cancels the run. For the split list it appends or
	 * removes the last split row and moves the first row's start so the number range stays contiguous.
	 * afterDoOperation opens the draft picker, caches saved draft ids, updates the draft count and
	 * refreshes the view after successful listed operations. afterLoadData calculates discount
	 * interest for new bills.
	 */

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation's option carries a "cdm_op_confirmed" variable; when it reads "true" the
		// operation was already confirmed, so every check below is skipped and the operation runs
		// unchanged.
		AbstractOperate operate = (AbstractOperate) args.getSource();
		OperateOption optIn = operate.getOption();
		if (optIn != null && "true".equals(optIn.getVariableValue(OPT_VAR_CONFIRMED, "false"))) {
			return;
		}
		String opKey = operate.getOperateKey();
		IDataModel model = this.getModel();
		DynamicObject draftBizBill = model.getDataEntity(true);
		// The operation is refused when the helper reports that the page data no longer matches
		// the database, so a save cannot overwrite someone else's change.
		if(TradeBillHelper.notEqualsFromDb(model, opKey)){
			this.getView().showErrorNotification(ResManager.loadKDString("当前数据已被更改或删除，请退出重新编辑。", "TradeBillTplEdit_37",
					"tmc-cdm-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		// Adding an entry or picking drafts needs company, draft type and trade type first; the
		// first missing one shows a 2-second tip and stops the operation.
		if ("newentry".equals(opKey) || "selectdraft".equals(opKey)) {
			DynamicObject company = draftBizBill.getDynamicObject("company");
			if (EmptyUtil.isEmpty(company)) {
				this.getView().showTipNotification(new CdmBizResource().getTipCompanyShort(), 2000);
				args.setCancel(true);
				return;
			}
			DynamicObject draftType = draftBizBill.getDynamicObject("drafttype");
			if (EmptyUtil.isEmpty(draftType)) {
				this.getView().showTipNotification(new CdmBizResource().getTipDrafttypeShort(), 2000);
				args.setCancel(true);
				return;
			}
			String bizType = draftBizBill.getString("tradetype");
			if (EmptyUtil.isEmpty(bizType)) {
				this.getView().showTipNotification(new CdmBizResource().getTipBiztypeShort(), 2000);
				args.setCancel(true);
				return;
			}
		}

		if ("submit".equals(opKey)) {
			String busicontractno = draftBizBill.getString("busicontractno");
			String tradtype = draftBizBill.getString("tradetype");
			DynamicObject draftType = draftBizBill.getDynamicObject("drafttype");
			//交易类型为贴现时
			if (tradtype!=null&&tradtype.equals(DraftTradeTypeEnum.DISCOUNT.getValue())){
				DynamicObject reBody = draftBizBill.getDynamicObject("recbody");
				String number = null;
				String billMedium = draftType == null ? null : draftType.getString("billmedium");
				if(!ObjectUtils.isEmpty(reBody)){
					DynamicObject bank_cate = reBody.getDynamicObject("bank_cate");
					if(EmptyUtil.isNoEmpty(bank_cate)){
						number = bank_cate.getString("number");
					}
				}
				// With no company or draft type the submit's own checks report them.
				DynamicObject company = draftBizBill.getDynamicObject("company");
				boolean inElecticdirconset = company != null && this.isInElecticdirconset(company.getPkValue());
				/*
				 * 浦发银行电票直贴，交易合同号必填提示
				 * */
				if (StringUtils.isEmpty(busicontractno)&&number!=null&&number.equals("BC-0032")&&BillMediumEnum.ELECTRIC.getValue().equals(billMedium)&&inElecticdirconset){
					pendingOption = operate.getOption();
					this.getView().showConfirm(ResManager.loadKDString("浦发银行电票直连贴现必须维护交易合同号，是否继续？",
							"TradeBillTplEdit_34", "tmc-cdm-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CONFIRM_SUBMIT_CALLBACK", this));
					args.setCancel(true);
				}
				/**
				 * 判断是否需要弹窗来提示贴现利息差异
				 * 如果弹窗提示，args cancel设置为true，以停止操作继续执行
				 */
				DynamicObject tradeBill = this.getModel().getDataEntity();
				// The helper decides whether paid interest differs from the trial calculation; a
				// false result means a confirm is required and the submit is cancelled.
				boolean notNeedConfirm = TradeBillAmountHelper.notConfirmDisounctInterest(tradeBill);
				if (!notNeedConfirm) {
					showConfirmInfo(args,"CONFIRM_SUBMIT_CALLBACK");
				}

				if("discount".equals(tradtype))	{
					// Unboxing the Boolean throws when the field has no value, so the model is
					// expected to hold true or false.
					boolean iseditdiscountentry = (Boolean)this.getModel().getValue("iseditdiscountentry");

					DynamicObjectCollection entry = this.getModel().getEntryEntity("entrys");
					//存在多笔票据且未打开编辑利息明细开关
					if(EmptyUtil.isNoEmpty(entry) && entry.size() > 1 && !iseditdiscountentry){
						pendingOption = operate.getOption();
						this.getView().showConfirm(ResManager.loadKDString("打开编辑利息明细开关才能完成提交电票在线贴现，是否继续？",
								"TradeBillTplEdit_36", "tmc-cdm-formplugin", new Object[]{}),
								MessageBoxOptions.OKCancel, new ConfirmCallBackListener("CONFIRM_SUBMIT_DISCOUNT_CALLBACK", this));
						args.setCancel(true);
					}
				}
			}
		}

		if ("selectdraft".equals(opKey)) {
			Object tradeType = this.getModel().getValue("tradetype");
			// For a split, swapping the chosen draft would clear the existing split rows, so the
			// user must answer Yes before selectdraft runs again.
			if ("billsplit".equals(tradeType)) {
				DynamicObjectCollection selectedBills = this.getModel().getEntryEntity("entrys");
				if (selectedBills.getRowCount() > 0) {
					this.pendingOption = operate.getOption();
					this.getView().showConfirm(ResManager.loadKDString("更换选中票据将清空拆分票据列表，是否继续？",
							"TradeBillTplEdit_32", "tmc-cdm-formplugin", new Object[]{}),
							MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("CONFIRM_SELECTDRAFT_CALLBACK", this));
					args.setCancel(true);
				}
			}
			if ("refund".equals(tradeType)) {
				String rpType = this.getModel().getDataEntity().getString("rptype");
				if (EmptyUtil.isEmpty(rpType)) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择收付类型",
							"TradeBillTplEdit_33_4", "tmc-cdm-formplugin", new Object[]{}), 2000);
					args.setCancel(true);
				}
			}
			// The return ends processing for selectdraft, so none of the split-row or submitele
			// branches below apply to it.
			return;
		}
		if ("newsubentry".equals(opKey)) {
			AbstractFormDataModel dateModel = (AbstractFormDataModel) this.getModel();
			DynamicObjectCollection subEntrys = (DynamicObjectCollection) dateModel.getValue("subentrys");
			DynamicObjectCollection entrys = (DynamicObjectCollection) dateModel.getValue("entrys");
			if (EmptyUtil.isEmpty(entrys)) {
				throw new KDBizException(ResManager.loadKDString("请先选票", "TradeBillTplEdit_25",
						"tmc-cdm-formplugin", new Object[0]));
			}
			// Only the first selected draft is used, since splitting works on a single draft.
			DynamicObject draftBill = entrys.get(0).getDynamicObject("draftbill");
			boolean isSplit = draftBill.getBoolean("issplit");
			long subbillquantity = draftBill.getLong("subbillquantity");
			if (!isSplit) {
				throw new KDBizException(ResManager.loadKDString("已选票据不允许拆分", "TradeBillTplEdit_27",
						"tmc-cdm-formplugin", new Object[0]));
			}
			DynamicObject subEntry;
			subEntry = subEntrys.get(0);//取拆分数据的第一行
			long firstSubBillEndFlag = subEntry.getLong("e_subbillendflag");
			long firstSubBillStartFlag = subEntry.getLong("e_subbillstartflag");
			// Row 0 holds the upper end of the sub-bill number range and gives numbers away to new
			// rows. rang below 1 means it has a single number left, e.g. 10-10, and cannot give
			// one away.
			long rang = firstSubBillEndFlag - firstSubBillStartFlag;
			if (subbillquantity <= 1 || rang < 1) {//拆分份数小于2或者子票开票票币号段差距数小于1
				throw new KDBizException(ResManager.loadKDString("已选票据可拆分数量不足，不能再增加拆分数量。",
						"TradeBillTplEdit_26", "tmc-cdm-formplugin", new Object[0]));
			}

			int size = subEntrys.size();
			long subbillquantity_N = 1L;
			//取出票据标准票面金额，设置成拆分明细标准票面金额
			BigDecimal subbillStandarAmount_N = draftBill.getBigDecimal("standardbillamount");
			//取最后一行子票结束号码加一作为新行开始号码
			long e_subbillstartflag_N = subEntrys.get(size - 1).getLong("e_subbillendflag") + 1L;
			//计算结束号码
			long e_subbillendflag_N = e_subbillstartflag_N + subbillquantity_N - 1L;
			//拼接拆分范围0-0
			String e_subbillRange = e_subbillstartflag_N + "-" + e_subbillendflag_N;
			//获取新拆分行的赋值数据
			Map<String, Object> map = TradeBillAmountHelper.getSubDataMap(e_subbillendflag_N, e_subbillstartflag_N,
					subbillquantity_N, e_subbillRange, subbillStandarAmount_N);
			DynamicObject billEntry = entrys.get(0);
			createSplitDataRow(dateModel, billEntry, draftBill, map);

			//重新计算拆分明细第一行数据
			this.reCalcSubFirstLineData(subEntrys, 1L);	//设置拆分子票为不可改
			// size was read before the row was added, so index size - 1 is the row that was last
			// before the append.
			this.getView().setEnable(false, size - 1,"e_subbillamount");
		}

		if ("deletesubentry".equals(opKey)) {//删除拆分票据拆分
			AbstractFormDataModel dateModel = (AbstractFormDataModel) this.getModel();
			DynamicObjectCollection subEntrys = (DynamicObjectCollection) dateModel.getValue("subentrys");
			DynamicObjectCollection entrys = (DynamicObjectCollection) dateModel.getValue("entrys");
			if (EmptyUtil.isEmpty(entrys)) {
				throw new KDBizException(ResManager.loadKDString("请先选票", "TradeBillTplEdit_25",
						"tmc-cdm-formplugin", new Object[0]));
			}
			// At least two split rows must remain, so deleting from a list of two is refused.
			if (subEntrys.size() <= 2) {//拆分明细票据不能少于两张
				throw new KDBizException(ResManager.loadKDString("拆分票据列表内的至少保留两张已拆分票据",
						"TradeBillTplEdit_28", "tmc-cdm-formplugin", new Object[0]));
			}
			int size = subEntrys.size();
			DynamicObject subBillEndEntry = subEntrys.get(size - 1);
			//被删除票据总份数
			long endSubBillQuantity = -subBillEndEntry.getLong("e_subbillquantity");
			//删除票据，先减去总拆分份数
			dateModel.deleteEntryRow("subentrys", size - 1);
			//重新计算拆分明细第一行数据
			this.reCalcSubFirstLineData(subEntrys, endSubBillQuantity);
			//设置拆分子票为可改
			this.getView().setEnable(true, size - 2,"e_subbillamount");
		}
		if ("submitele".equals(opKey)) {
			// Triggers a separate beforesubmitele operation alongside submitele.
			this.getView().invokeOperation("beforesubmitele");
		}
	}

	/*
	 * 显示实付贴现利息与贴现试算结果不一致弹窗确认，终止当前操作
	 */
	private void showConfirmInfo(BeforeDoOperationEventArgs args,String actionString ) {
		this.pendingOption = ((AbstractOperate)args.getSource()).getOption();
		this.getView().showConfirm(ResManager.loadKDString("实付贴现利息与贴现试算结果不一致，是否继续？",
				"TradeBillTplEdit_34_1", "tmc-cdm-formplugin", new Object[]{}),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener(actionString, this));
		args.setCancel(true);
	}
	//判断组织是否存在指定直连渠道的电票直连设置
	private boolean isInElecticdirconset(Object company){
		QFilter orgFilter = new QFilter("company","=",company);
		orgFilter.and("directconnchannel", "=", 544782186595789012L);
		DynamicObject electricDirect = BusinessDataServiceHelper.loadSingle("cdm_electicdirconset",
				"defaultaccount", orgFilter.toArray());
		return electricDirect!=null;
	}
	/**
	 * 重新计算拆分明细第一行的子票开始号码、份数、金额和子票范围
	 * @param subEntrys 拆分数据
	 * @param changeNum 第一行开始号码的变化数量
	 */
	private void reCalcSubFirstLineData(DynamicObjectCollection subEntrys, long changeNum) {
		DynamicObject subFirstEntry = subEntrys.get(0);
		BigDecimal subbillStandarAmount_N = subFirstEntry.getDynamicObject("e_draftbill").getBigDecimal("standardbillamount");

		long firstSubBillEndFlag = subFirstEntry.getLong("e_subbillendflag");

		//拆分明细开始数+变化份数即新的子票票币号段始值
		long firstNewSubBillStartFlag = subFirstEntry.getLong("e_subbillstartflag") + changeNum;
		//重新设置子票开始
		this.getModel().setValue("e_subbillstartflag", firstNewSubBillStartFlag, 0);
		//  子票票币份数
		long firstNewSubBillQuantity = firstSubBillEndFlag - firstNewSubBillStartFlag + 1;
		this.getModel().setValue("e_subbillquantity", firstNewSubBillQuantity, 0);

		BigDecimal quantity = new BigDecimal(firstNewSubBillQuantity);
		BigDecimal firstNewSubBillAmount = quantity.multiply(subbillStandarAmount_N);
		skipPropChange = true;
		this.getModel().setValue("e_subbillamount", firstNewSubBillAmount, 0);
		// 拼接范围
		String newSubFirstRange = firstNewSubBillStartFlag + "-" + firstSubBillEndFlag;
		this.getModel().setValue("e_subbillsrange", newSubFirstRange, 0);
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		//新增时贴现利息为空或不大于0则自动试算
		Object value = this.getModel().getValue("discount_interest");
		BigDecimal discountInterest = new BigDecimal(BigInteger.ZERO);
		BigDecimal bigZero = new BigDecimal(BigInteger.ZERO);
		if (null != value) {
			try {
				discountInterest = new BigDecimal(value.toString());
			} catch (Exception ex) {
				// An unparsable interest value is logged and counts as zero, so it still leads to
				// the automatic calculation.
				logger.error("Exception is", ex);
			}
		}
		FormShowParameter sp = this.getView().getFormShowParameter();
		OperationStatus status = sp.getStatus();
		if ((value == null || discountInterest.compareTo(bigZero) <= 0)
				&& !"C".equals(this.getModel().getValue("status"))) {
			if (OperationStatus.ADDNEW.equals(status)) {
				calcDiscountInterest();
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		String tradeType = this.getModel().getDataEntity().getString("tradetype");
		if (operateKey.equals("selectdraft")) {
			// The picker's choice is returned through the "selectdraft" close callback; the trade
			// type is passed as a custom parameter and also chooses the caption.
			ListShowParameter param = ShowFormHelper.createShowListForm("cdm_draftbillf7", true, 2, true);
			param.setShowTitle(false);
			CloseCallBack closeCallBack = new CloseCallBack(this, "selectdraft");
			param.setCloseCallBack(closeCallBack);
			//用于参考按钮的标识显示弹框标题
			String caption = this.getCaption(tradeType);
			param.setCustomParam("tradeType", tradeType);
			param.setCaption(caption);
			//设置弹框过滤
			param.getListFilterParameter().setQFilters(this.getDraftQFilters());
			//拆分和退款设置单选
			if ("billsplit".equals(tradeType) || "refund".equals(tradeType)) {
				param.setMultiSelect(false);
			}else{
				param.setMultiSelect(true);
			}
			this.getView().showForm(param);

		}else if (operateKey.equals("save")) {
			List<Object> draftBillIds = new ArrayList<>();
			DynamicObjectCollection entrys = this.getModel().getEntryEntity("entrys");
			// Rows without a draft are skipped, and only primary keys are collected.
			entrys.stream().filter(p -> !EmptyUtil.isEmpty(p.getDynamicObject("draftbill"))).forEach(v -> draftBillIds.add(v.getDynamicObject("draftbill").getPkValue()));
			// The cache is written only when at least one draft id was found, so an earlier
			// "selectedDraft" value stays when none is found.
			if (!CollectionUtils.isEmpty(draftBillIds)) {
				this.getPageCache().put("selectedDraft", JSON.toJSONString(draftBillIds));
			}
			initPayBillEntry();		// 初始化应付单内容
		} else if (operateKey.equals("newsubentry") || operateKey.equals("deletesubentry")) {
			calculateDraftBillCount();
		}

		// Only successful operations from needUpdateOpKeyArr reload the page; failed ones keep the
		// user's edits on screen.
		if (Objects.nonNull(args.getOperationResult()) && args.getOperationResult().isSuccess()
				&& Arrays.asList(needUpdateOpKeyArr).contains(operateKey)) {
			this.getView().invokeOperation("refresh");

		}
	}

	/**
	 * Applies only to the billsplit trade type and sets draftcount to the current number of split
	 * rows, after a split row is added or deleted.
	 */
	private void calculateDraftBillCount() {
        String tradeTypeStr = this.getModel().getValue("tradetype").toString();
        boolean notSplit = ! "billsplit".equalsIgnoreCase(tradeTypeStr);
        if (notSplit){
			return;
        }
        AbstractFormDataModel dateModel = (AbstractFormDataModel)this.getModel();
        DynamicObjectCollection subEntrys = (DynamicObjectCollection)dateModel.getValue("subentrys");
        this.getModel().setValue("draftcount", subEntrys.size());
    }

	/*
	 * Drives the edit form of a draft trade bill, deciding for each toolbar item or control click
	 * whether to let it run, block it with a tip, or stop it behind a confirm box. Checks read the
	 * bill's status, trade type, transaction status and flags from the model. A blocked action is
	 * cancelled in the before-event, and confirmCallBack later re-invokes the real operation by its
	 * callback id when the answer is Yes, usually with the option from consumePendingOption.
	 * Confirm-complete for endorsements passes through checkBeiSourceDraftBills and then
	 * fillBizFinishDate, which either saves at once or opens a modal date form.
	 */

    /**
     * Picks the registration caption from the trade type and rptype: payoff and redeem always get
     * the issue caption, refund gets it only when rptype is paybill, bill split and pay-interest
     * follow rptype, and all other types get the receipt caption. rpType is captured before
     * fillRpType runs, but the refund branch reads the field again afterwards. Example: billsplit
     * with rptype blank writes receivebill into rptype and returns the receipt caption.
     */
    private String getCaption(String tradeType) {
        DynamicObject draftTradeBill = this.getModel().getDataEntity(true);
        String rpType = draftTradeBill.getString("rptype");
        this.fillRpType();
        if (!DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType) && !DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
            if (DraftTradeTypeEnum.REFUND.getValue().equals(tradeType) && "paybill".equals(draftTradeBill.getString("rptype"))) {
                return ResManager.loadKDString("开票登记", "TradeBillTplEdit_4", "tmc-cdm-formplugin");
            } else if (!DraftTradeTypeEnum.BILLSPLIT.getValue().equals(tradeType) && !DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
                return ResManager.loadKDString("收票登记", "TradeBillTplEdit_5", "tmc-cdm-formplugin");
            } else if ("paybill".equals(rpType)) {
                return ResManager.loadKDString("开票登记", "TradeBillTplEdit_4", "tmc-cdm-formplugin");
            } else {
                getModel().setValue("rptype", "receivebill");
                return ResManager.loadKDString("收票登记", "TradeBillTplEdit_5", "tmc-cdm-formplugin");
            }
        } else {
            return ResManager.loadKDString("开票登记", "TradeBillTplEdit_4", "tmc-cdm-formplugin");
        }
    }

    /**
     * Each bank account control calls showBankInfo with exactly one of its three flags true:
     * bankacct the first, pledgeeaccount the second, payinterbankaccount the third; other keys do
     * nothing here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "bankacct":
                this.showBankInfo(true, false, false);
                break;
            case "pledgeeaccount":
                this.showBankInfo(false, true, false);
                break;
            case "payinterbankaccount":
                this.showBankInfo(false, false, true);
        }
    }

    /**
     * Trade type, transaction status and bill status are read once, before the switch, and shared
     * by all branches; setting cancel stops the platform's own handling of the item.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        Object tradeType = this.getModel().getValue("tradetype");
        Object draftbilltranstatus = this.getModel().getValue("draftbilltranstatus");
        Object billstatus = this.getModel().getValue("billstatus");
        switch (itemKey) {
            case "bar_unaudit":
                // 已生成凭证时反审核需先确认
                Boolean isVoucherGen = (Boolean) this.getModel().getValue("isvoucher");
                logger.info("isVoucher is:" + isVoucherGen);
                if (isVoucherGen) {
                    String billnoStr = this.getModel().getValue("billno").toString();
                    this.getView().showConfirm(String.format(ResManager.loadKDString("单据“%s”已经生成凭证，是否继续反审核？",
                                    "TradeBillTplEdit_35", "tmc-cdm-formplugin"), billnoStr),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("CONFIRM_UNAUDITBILLTRADE_CALLBACK", this));
                    // The unaudit is cancelled here and runs later from confirmCallBack only after
                    // a Yes.
                    evt.setCancel(true);
                }
                break;
            case "bar_drawbill":
                // Only status C passes, which the tip names audited; an empty status is rejected
                // as well.
                if (EmptyUtil.isEmpty(billstatus)
                        || !"C".equals(billstatus)) {
                    this.getView().showTipNotification(String.format(
                            ResManager.loadKDString("单据状态只有已审核状态才允许确认完成",
                                    "TradeBillTplEdit_35_1", "tmc-cdm-formplugin")));
                    evt.setCancel(true);
                } else {
                    // Only a transaction status of success blocks completion; empty or any other
                    // status goes on.
                    if (EmptyUtil.isNoEmpty(draftbilltranstatus)
                            && "success".equals(draftbilltranstatus.toString())) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("票据交易状态为空或交易失败才允许确认完成",
                                        "TradeBillDrawBillValidator_0", "tmc-cdm-business")
                        );
                        evt.setCancel(true);
                        return;
                    }

                    // 背书转让确认完成前检查是否含有电票签收票据
                    if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType)) {
                        List<String> beiDraftBillNos = this.checkBeiSourceDraftBills();
                        // Any sign-in bill cancels the item and lists the bill numbers, joined
                        // with the enumeration comma, in a confirm box; confirmCallBack resumes at
                        // fillBizFinishDate for this callback id.
                        if (!beiDraftBillNos.isEmpty()) {
                            String billNos = String.join("、", beiDraftBillNos);
                            this.getView().showConfirm(String.format(
                                    ResManager.loadKDString("已选票据\"%1$s\"为电票签收票据，可通过直连完成背书，请确认是否手动执行确认完成？",
                                            "TradeBillTplEdit_43", "tmc-cdm-formplugin"), billNos, ""),
                                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                                    new ConfirmCallBackListener("CONFIRM_DRAWBILL_ELE_SOURCE_CALLBACK", this));
                            evt.setCancel(true);
                            return;
                        }
                        // The item is not cancelled on this path, so the platform's handling
                        // continues after the date step starts.
                        this.fillBizFinishDate();
                    } else {
                        callDraftSave();
                    }
                }
                break;
            case "discountfailback":
                String billStauts = (String) this.getModel().getValue("billstatus");
                // The status check comes before the trade type check, so a non-audited bill always
                // gets this tip first.
                if (!"C".equals(billStauts)) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("不是已审核的业务处理单不允许进行贴现失败打回。",
                                    "TradeBillDrawBillValidator_6_1", "tmc-cdm-business")
                    );
                    evt.setCancel(true);
                    return;
                }
                if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)) {
                    if (EmptyUtil.isNoEmpty(draftbilltranstatus)
                            && "success".equals(draftbilltranstatus.toString())) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("票据交易状态为交易成功的不允许进行贴现失败打回。",
                                        "TradeBillDrawBillValidator_6_3", "tmc-cdm-business")
                        );
                        evt.setCancel(true);
                        return;
                    }
                    // 点击贴现打回后不允许再点击打回按钮
                    boolean isfailDiscount = (Boolean) this.getModel().getValue("isfaildiscount");
                    if (isfailDiscount) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString("已经进行了贴现失败打回，不能重复操作。",
                                        "TradeBillDrawBillValidator_6_4", "tmc-cdm-business")
                        );
                        evt.setCancel(true);
                        return;
                    }
                    // The return is done by running drawbillsave directly on this bill's id with
                    // variable discountfailback set to true, not through the clicked item.
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("discountfailback", "true");
                    long draftTradeBillId = this.getModel().getDataEntity(true).getLong("id");
                    OperationResult operationResult = null;
                    try {
                        operationResult = TmcOperateServiceHelper.execOperate("drawbillsave",
                                "cdm_drafttradebill", new Object[]{draftTradeBillId}, option);
                        // Only a successful result shows a message; a failed result that throws
                        // nothing shows none here.
                        if (operationResult.isSuccess()) {
                            this.getView().showSuccessNotification(
                                    ResManager.loadKDString("操作成功", "TradeBillTplEdit_40", "tmc-cdm-formplugin")
                            );
                        }
                    } catch (Exception e) {
                        logger.info("edit operationResult.getMessage:" + e.getMessage());
                        this.getView().showErrorNotification(e.getMessage());
                    } finally {
                        // Refresh runs even after an exception, so the form always shows what was
                        // actually saved.
                        this.getView().invokeOperation("refresh");
                    }
                } else {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("非贴现业务处理不允许进行贴现失败打回。",
                                    "TradeBillDrawBillValidator_6_2", "tmc-cdm-business")
                    );
                    evt.setCancel(true);
                    return;
                }
                break;
        }
    }

    /**
     * 查找分录中来源为电票签收的票据
     *
     * @return 来源为电票签收的票据编号列表
     */
    private List<String> checkBeiSourceDraftBills() {
        // Entries are scanned in order and duplicates are kept; entries with no draftbill are
        // skipped, and a missing or empty entrys collection yields an empty list.
        DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getValue("entrys");
        if (entrys == null || entrys.isEmpty()) {
            return Collections.emptyList();
        }
        List<DynamicObject> draftBills = new ArrayList<>(10);
        for (DynamicObject entry : entrys) {
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            if (draftBill != null && SourceEnum.BEI.getValue().equals(draftBill.getString("source"))) {
                draftBills.add(draftBill);
            }
        }
        if (draftBills == null || draftBills.isEmpty()) {
            return Collections.emptyList();
        }
        return draftBills.stream().map(e -> e.getString("draftbillno")).collect(Collectors.toList());
    }

    /**
     * Both app parameters are read for the bill's company, so company, electag and source must be
     * set, because each is dereferenced or unboxed without a null check.
     */
    private void fillBizFinishDate(){
        String appId = AppMetadataCache.getAppInfo("cdm").getId();
        boolean isAllowmodifydate = (Boolean) TmcParameterHelper.getAppParameter(appId,
                ((DynamicObject) this.getModel().getValue("company")).getLong("id"), "isallowmodifydate");
        boolean issucwriteback = (Boolean) TmcParameterHelper.getAppParameter(appId,
                ((DynamicObject) this.getModel().getValue("company")).getLong("id"), "issucwriteback");
        DynamicObject draftBillType = (DynamicObject) this.getModel().getValue("drafttype");
        // A bill counts as electronic only when its draft type exists and its billmedium equals
        // the electric enum value.
        boolean isElect = null != draftBillType
                && Objects.equals(draftBillType.get("billmedium"), BillMediumEnum.ELECTRIC.getValue());
        boolean isElectTag = (Boolean) this.getModel().getValue("electag");
        boolean isDraftallocate = "cdm-draftallocate".equalsIgnoreCase(this.getModel().getValue("source").toString());

        // Saves directly when the bill is electronic with electag set, when isallowmodifydate or
        // issucwriteback is off, or when source is cdm-draftallocate in any case. Example: a paper
        // bill with both parameters on and another source opens the date form instead.
        if ((isElect && isElectTag) || !isAllowmodifydate || !issucwriteback || isDraftallocate) {
            logger.info("is elect");
            callDraftSave();
        } else {
            FormShowParameter para = new FormShowParameter();
            para.setFormId("cdm_bizfinishdate");
            // The user's choice comes back through the close callback named
            // cdm_bizfinishdate_back.
            para.setCloseCallBack(new CloseCallBack(this, "cdm_bizfinishdate_back"));
            para.getOpenStyle().setShowType(ShowType.Modal);
            // 传入业务日期
            para.setCustomParam("bizdate", (Date) this.getModel().getValue("bizdate"));
            this.getView().showForm(para);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // The key is lowercased, so the case labels below match regardless of the control key's
        // case.
        super.beforeClick(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase();
        switch (key) {
            case "selectdraft":
                // 票据拆分时更换票据，弹出确认框
                Object tradeType = this.getModel().getValue("tradetype");
                DynamicObjectCollection subEntrys = (DynamicObjectCollection) this.getModel().getValue("subentrys");
                // For bill split a confirm box is shown and the click is cancelled; on Yes
                // confirmCallBack invokes selectdraft with the confirmed option.
                if ("billsplit".equals(tradeType)) {
                    this.getView().showConfirm(ResManager.loadKDString("更换选中票据将清空拆分票据列表，是否继续？", "TradeBillTplEdit_32", "tmc-cdm-formplugin"),
                            MessageBoxOptions.YesNo, ConfirmTypes.Default,
                            new ConfirmCallBackListener("CONFIRM_SELECTDRAFT_CALLBACK", this));
                    evt.setCancel(true);
                }
                break;
            case "creditlimited":
                // The two checks run independently, so a bill with no recbody and a zero amount
                // shows both errors; amount must not be null, as it is compared directly.
                DynamicObject dataEntity = this.getModel().getDataEntity();
                DynamicObject recbody = dataEntity.getDynamicObject("recbody");
                BigDecimal amount = dataEntity.getBigDecimal("amount");
                if (EmptyUtil.isEmpty(recbody)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("授信占用需要使用受理机构的授信额度，请先选择受理机构。",
                            "TradeBillTplEdit_32_1", "tmc-cdm-formplugin"));
                    evt.setCancel(true);
                }
                // An amount of zero or less means no discounted bill is selected yet.
                if (BigDecimal.ZERO.compareTo(amount) >= 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择贴现的票据", "TradeBillTplEdit_32_2", "tmc-cdm-formplugin"));
                    evt.setCancel(true);
                }

                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Each callback id is tested on its own and acts only on Yes; any other answer leaves the
        // cancelled action undone.
        super.confirmCallBack(messageBoxClosedEvent);
        if ("CONFIRM_UNAUDITBILLTRADE_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // 执行反审核操作
            getView().invokeOperation("unaudit");
        }
        if ("CONFIRM_SELECTDRAFT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // Every re-invocation from here on carries the option marked with cdm_op_confirmed.
            getView().invokeOperation("selectdraft", consumePendingOption());
        }
        if ("CONFIRM_SUBMIT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            getView().invokeOperation("submit", consumePendingOption());
        }
        if ("CONFIRM_SUBMIT_DISCOUNT_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            getView().invokeOperation("submit", consumePendingOption());
        }
        if ("CONFIRM_SAVE_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            getView().invokeOperation("save", consumePendingOption());
        }

        if ("CONFIRM_DRAWBILL_ELE_SOURCE_CALLBACK".equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            // Resumes the endorsement completion path after the sign-in warning, taking the same
            // direct-save or date-form choice.
            this.fillBizFinishDate();
        }
    }

    /**
     * 取出暂存的操作选项（无暂存时新建），打上确认标记后清空暂存。
     */
    private OperateOption consumePendingOption() {
        OperateOption op = pendingOption == null ? OperateOption.create() : pendingOption;
        op.setVariableValue(OPT_VAR_CONFIRMED, "true");
        // Clearing the stored option means the next confirmation starts from a fresh option rather
        // than one already marked.
        pendingOption = null;

        return op;
    }

	/*
	 * Handles the results that child dialogs hand back to a draft trade bill edit form, choosing a
	 * branch by the callback's action id. For draft selection it checks the chosen drafts against the
	 * trade type, a company parameter and unpaid payment bills. It then clears split fields and
	 * refills the entries. For bank pickers it finds an account number from the counterparty's type
	 * and writes it to the field that matches the picker. Credit-limit results are taken only when the
	 * amounts agree. A business finish date is stored in its own transaction before callDraftSave runs
	 * the save operation and refreshes the view.
	 */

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
            rows.stream().filter(o -> EmptyUtil.isNoEmpty(o.getPrimaryKeyValue())).forEach(v -> pks.add((Long) v.getPrimaryKeyValue()));
            // Selected drafts that were saved on this bill and removed from the grid. With the set
            // {3} above, selecting 3 and 4 gives pks [3,4] and repeatDraftIdSet {3}.
            Set<Long> repeatDraftIdSet = new HashSet<>(16);
            rows.stream().filter(o -> EmptyUtil.isNoEmpty(o.getPrimaryKeyValue()) && finalDraftBillIdSetFromDb.contains((Long) o.getPrimaryKeyValue()))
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
                    QFilter notPaidFilter = new QFilter("billstatus", "!=", BillStatusEnum.PAYED.getValue());
                    DynamicObject[] payObjs = BusinessDataServiceHelper.load("cas_paybill", "id,draftbill", new QFilter[]{qFilter, notPaidFilter});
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
                        DynamicObject counterparty = TmcDataServiceHelper.loadSingle(beendorsor.getDataEntityType().getName(), "bankaccount,bank", new QFilter[]{new QFilter("entry_bank.id", "=", Long.valueOf(entryKey.toString()))});
                        if (!EmptyUtil.isEmpty(counterparty)) {
                            DynamicObjectCollection entryBank = counterparty.getDynamicObjectCollection("entry_bank");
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
                    DynamicObject counterparty = TmcDataServiceHelper.loadSingle(beendorsor.getDataEntityType().getName(), "bankaccount,bank", new QFilter[]{new QFilter("entry_bank.id", "=", Long.valueOf(entryKey.toString()))});
                    if (!EmptyUtil.isEmpty(counterparty)) {
                        DynamicObjectCollection entryBank = counterparty.getDynamicObjectCollection("entry_bank");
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
                CreditLimitF7ResBean res = SerializationUtils.fromJsonString((String) returnData, CreditLimitF7ResBean.class);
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
				  QFilter idFilter = new QFilter("id", "in", getModel().getDataEntity().getLong("id"));
				  DynamicObject[] tradeBills =  BusinessDataServiceHelper.load("cdm_drafttradebill", "id,bizfinishdate", new QFilter[]{idFilter});
				  if(EmptyUtil.isNoEmpty(tradeBills)){
				  	// The date goes both to the loaded record and to the form model.
				  	Date finishDate = (Date) dataMap.get("finishdate");
					logger.info("is cdm_bizfinishdate_back payDate is:" + finishDate);
					DynamicObject tradeBill = tradeBills[0];
					tradeBill.set("bizfinishdate", finishDate);
					getModel().setValue("bizfinishdate", finishDate);
					// Saves in a new transaction apart from any enclosing one. A failure is logged,
					// rolled back and shown, and callDraftSave does not run.
					try (TXHandle tx = TX.requiresNew()) {
						try {
							TmcDataServiceHelper.save(new DynamicObject[]{tradeBill});
						} catch (Exception e) {
							logger.error("e:",e);
							tx.markRollback();
							this.getView().showErrorNotification(e.getMessage());
							return;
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

	/*
	 * Form plugin for a draft trade bill. It opens a bank account picker for the endorsee, pledgee or
	 * interest payer, recomputes amounts through TradeBillAmountHelper, checks the poundage against
	 * the bill total, derives the currency and receiving body from the selected bills, and switches
	 * field visibility and mandatory flags by trade type. Every helper reads the model's current data
	 * entity and writes results back with setValue or setValWithoutPropChgEvt. Amount helpers read
	 * fields that earlier writes fill, so sumDraftAmtAndCount's amount must be in place before
	 * poundage or interest figures that depend on it are recomputed.
	 */

    /**
     * The three flags are tested in order endorse, pledge, agreed interest, so the first true one
     * wins. Each selects its own party field and party-type field: beendorsor with payeetypetext,
     * pledgeebase with pledgeetype, payerofinterest with agreepayertype. If all three are false,
     * payer and type stay null and no branch below shows a tip or opens a form.
     */
    private void showBankInfo(boolean isEndorse, boolean isPledge, boolean isAgreeInterest) {
        IDataModel model = this.getModel();
        DynamicObject draftTradeBill = model.getDataEntity(true);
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
        this.getModel().setValue("discamt", TradeBillAmountHelper.calcDiscAmt(this.getModel().getDataEntity(true)));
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
        Map<String, BigDecimal> interestMap = TradeBillAmountHelper.calcDiscountInterest(this.getModel().getDataEntity(true));
        // Keys missing from the helper's map default to zero, so the sums below never add a null.
        BigDecimal interest = interestMap.getOrDefault("discount_interest", BigDecimal.ZERO);
        BigDecimal payinterestamount = interestMap.getOrDefault("payinterestamount", BigDecimal.ZERO);
        BigDecimal roughly_interest = interestMap.getOrDefault("roughly_interest", BigDecimal.ZERO);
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
        this.getModel().setValue("collection", TradeBillAmountHelper.calcCollection(this.getModel().getDataEntity(true)));
    }

    private void verifyPoundage() {
        IDataModel model = this.getModel();
        DynamicObject tradeBill = model.getDataEntity(true);
        BigDecimal sumAmt = tradeBill.getBigDecimal("amount");
        BigDecimal poundage = tradeBill.getBigDecimal("poundage");
        // A zero or null poundage skips every check. The zero tests use floats, the comparison
        // with the total is exact.
        if (poundage != null && poundage.floatValue() != 0.0F) {
            if (sumAmt != null && sumAmt.floatValue() != 0.0F) {
                // Example: total amount 1000 and poundage 1200 show the tip and reset poundage to
                // 0. A poundage of 1000 is accepted.
                if (poundage.compareTo(sumAmt) > 0) {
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
        DynamicObject tradeBill = this.getModel().getDataEntity(true);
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

            this.getModel().setValue("currency", null);
        }

        String tradeType = this.getModel().getDataEntity(true).getString("tradetype");
        DynamicObject draftType = this.getModel().getDataEntity(true).getDynamicObject("drafttype");
        if (null != draftType) {
            String setTlementType = draftType.getString("settlementtype");
            // For a collect trade on a business-settlement draft type, recbodyname is cleared
            // unless every bill shares one acceptor name. An empty entry list, with a set size of
            // 0, also clears it.
            if (DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType) && SettleMentTypeEnum.BUSINESS.getValue().equals(setTlementType) && recBodyNames.size() != 1) {
                this.getModel().setValue("recbodyname", null);
            }
        }

    }

    private void showRecBody() {
        IFormView view = this.getView();
        DynamicObject draftType = this.getModel().getDataEntity(true).getDynamicObject("drafttype");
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
        Tuple<Integer, BigDecimal> totalAmountAndCount = TradeBillAmountHelper.sumDraftAmtAndCount(this.getModel().getDataEntity(true));
        int count = totalAmountAndCount.item1;
        BigDecimal totalAmount = totalAmountAndCount.item2;
        // With no bills left, the draft type is cleared. The amount and count fields are still
        // written, so the totals reflect the empty selection.
        if (0 == count) {
            this.getModel().setValue("drafttype", null);
        }

        this.getModel().setValue("amount", totalAmount);
        this.getModel().setValue("draftcount", count);
    }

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

	@Override
	protected void initControlEvi() {
		
		// The header entity is captured here, but its fields are read inside each listener, so
		// every list opening sees the values as they are at that moment.
		DynamicObject draftTradeBill = this.getModel().getDataEntity(true); //票据收款单
		BasedataEdit draftBillF7 = (BasedataEdit) this.getControl("draftbill"); //票据F7
		draftBillF7.addBeforeF7SelectListener(evt -> {
			ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
			String tradeType = draftTradeBill.getString("tradetype"); //交易类型
			String caption = getCaption(tradeType);
			List<QFilter> qFilters = getDraftQFilters(); //票据F7过滤条件
			String rpTypeStr = draftTradeBill.getString("rptype"); 
			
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
			if (EmptyUtil.isEmpty(draftTradeBill.getDynamicObject("drafttype"))){
				// Thrown before the list opens, so no account can be picked until a draft type is
				// set.
				throw new KDBizException(ResManager.loadKDString("请先维护票据类型","TradeBillTplEdit_2021102801","tmc-cdm-formplugin",new Object[0]));
			}
			
			ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
			//银行账号过滤条件：账户状态和组织授权
			DynamicObject company = draftTradeBill.getDynamicObject("company");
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

		DynamicObject tradeBillDy = this.getModel().getDataEntity(true);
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

		if (ReceivePayTypeEnum.RECEIVEBILL.getValue().equals(rpType)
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
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			long tradeBillId = dataEntity.getLong("id");
			// The bill is reloaded from the database, not read from the form, so the restored
			// amounts and log ids are the last saved ones.
			DynamicObject[] tradeBillArr = BusinessDataServiceHelper.load(new Object[] { tradeBillId },
					dataEntity.getDynamicObjectType());
			if (EmptyUtil.isNoEmpty(tradeBillArr)) {
				DynamicObject tradeBillDy = tradeBillArr[0];
				DynamicObjectCollection entrysColl = tradeBillDy.getDynamicObjectCollection("entrys");
				for (DynamicObject savedEntry : entrysColl) {
					DynamicObject draftDy = savedEntry.getDynamicObject("draftbill");
					if (EmptyUtil.isNoEmpty(draftDy) && repeatDraftIdSet.contains(draftDy.getLong("id"))) {
						repeatDraftIdAndEntrysMap.put(draftDy.getLong("id"), savedEntry);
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
    	TableValueSetter vs = new TableValueSetter(new String[0]);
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
    			transAmount = STANDARAMOUNT;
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

	/*
	 * Builds the editable detail rows of a trade bill form from the selected drafts. For bill
	 * splitting it makes two sub rows. For discounting it makes one row per draft with interest and
	 * received amount. For payoff with deposit deduction it makes one row per surety deposit, then
	 * fills each row's interest from the remote surety service and totals the deduction into the
	 * header. Rows are appended through createSplitDataRow, createDisDataRow and createDpDataRow.
	 * Deposit rows must exist before interest is fetched, and interest must be set before
	 * calcDepositData sums the rows.
	 */

	/**
	 * Acts only when the trade type is billsplit and the first entry's draft has issplit set. The
	 * draft is then re-read from cdm_draftbillf7 so that the split ranges and amounts come from
	 * stored data rather than the form's cached reference.
	 */
	private void fillSplitBillData() {
		String tradeTypeStr = getModel().getValue("tradetype").toString();
		boolean isBillSplit = "billsplit".equalsIgnoreCase(tradeTypeStr);
		if (!isBillSplit) {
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
		boolean isEditDis = getModel().getDataEntity().getBoolean("iseditdiscountentry");	
		if (!isEditDis)
			return;
		if (EmptyUtil.isEmpty(entrys))
			return;
		DynamicObject currency = this.getModel().getDataEntity().getDynamicObject("currency");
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
			rate = ((BigDecimal) getModel().getValue("rate")).multiply(PERCENT).setScale(PRESION,RoundingMode.HALF_UP);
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
				rate = disCountEntry.get(i).getBigDecimal("dis_rate").multiply(PERCENT).setScale(PRESION,RoundingMode.HALF_UP);
				interestday = disCountEntry.get(i).getInt("dis_interestday");
			}
			BigDecimal dis_billAmount = draftBillDy.getBigDecimal("amount");
			if(!isSelectBill) {
				dis_billAmount=entry.getBigDecimal("billamt");
			}
			Date dis_expireDate = draftBillDy.getDate("draftbillexpiredate");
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
				BigDecimal agreeRate = getModel().getDataEntity().getBigDecimal("agreerate").multiply(PERCENT);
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
		boolean isPayoff = "payoff".equalsIgnoreCase(tradeTypeStr);
		// 是否抵扣保证金
		boolean isDeductDeposit = getModel().getDataEntity().getBoolean("depositdeduct");
	
		if(!isPayoff ||   !isDeductDeposit ) return;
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
		Set<Long> dpIdSet= dpBillMap.keySet();
		ArrayList<Long> dpIdList=new ArrayList<>(dpIdSet);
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
			createDpDataRow(model, billNos, dpBillDyMap.get(dpId), "gm", dpIdSet.size() == 1);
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
		boolean isPayoff = "payoff".equalsIgnoreCase(tradeTypeStr);
		// 是否抵扣保证金
		boolean isDeductDeposit = getModel().getDataEntity().getBoolean("depositdeduct");
		String deducttypeStr = (String) getModel().getValue("deducttype");
		//仅抵扣方式为"1"时调用计息接口
		if(!"1".equalsIgnoreCase(deducttypeStr) ||  !isPayoff ||   !isDeductDeposit ) return;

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

	/*
	 * Computes discount interest for the discount rows of a trade bill and rolls the row figures up
	 * into header totals. It also builds single rows for the split, deposit and discount entries,
	 * limits some F7 lookups to bank-type organisations, and switches the endorser between a picker
	 * and free text. Per-row interest comes from getDisRoughlyInterest, which writes the row's
	 * interest fields first; the calc methods then sum those rows into the header, so each row must be
	 * written before totals are read. The skipPropChange flag is set to true right before most
	 * programmatic model writes.
	 */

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
            BigDecimal dis_roughlyAmount = disEntrys.get(i).getBigDecimal("dis_roughlyinterest");
            allRoughlyInterest = allRoughlyInterest.add(dis_roughlyAmount);
            BigDecimal dis_interestAmount = disEntrys.get(i).getBigDecimal("dis_interest");
            // The counterparty share is summed with no ispaybyagree check; rows written by
            // getDisRoughlyInterest hold zero there when agreement payment is off.
            BigDecimal dis_payAmount = disEntrys.get(i).getBigDecimal("dis_payinterestamount");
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
            BigDecimal dis_payAmount = disEntrys.get(i).getBigDecimal("dis_payinterestamount");
            BigDecimal dis_roughlyinterest = disEntrys.get(i).getBigDecimal("dis_roughlyinterest");
            BigDecimal dis_interest = disEntrys.get(i).getBigDecimal("dis_interest");
            BigDecimal dis_discamt = disEntrys.get(i).getBigDecimal("dis_discamt");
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
            rate = disEntry.getBigDecimal("dis_rate").multiply(PERCENT).setScale(PRESION, RoundingMode.HALF_UP);
            interestday = disEntry.getInt("dis_interestday");
        } else {
            rate = ((BigDecimal) this.getModel().getValue("rate")).multiply(PERCENT).setScale(PRESION, RoundingMode.HALF_UP);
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
        BigDecimal disRoughlyInterest = dis_billAmount.multiply(rate).multiply(new BigDecimal(days)).divide(new BigDecimal(interestday), amtprecision, BigDecimal.ROUND_HALF_UP);
        logger.info("TradeBillTplEdit.getDisRoughlyInterest dis_expireDate = {},bizDate = {},dis_days = {},days = {},disRoughlyInterest = {}", dis_expireDate, bizDate, dis_days, days, disRoughlyInterest);
        BigDecimal dis_ownInterestAmount = disRoughlyInterest;
        boolean ispaybyagree = this.getModel().getDataEntity().getBoolean("ispaybyagree");
        BigDecimal dis_payinterestamount = BigDecimal.ZERO;
        // With agreement payment, the counterparty pays agreerate percent of the interest and we
        // keep the rest; e.g. 40 gives 3,720.00 paid by them and 5,580.00 for us. Without it,
        // their share is zero and we keep it all.
        if (ispaybyagree) {
            BigDecimal agreeRate = this.getModel().getDataEntity().getBigDecimal("agreerate").multiply(PERCENT);
            dis_payinterestamount = disRoughlyInterest.multiply(agreeRate).setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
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
            // The payee type is read at registration, which the platform repeats for each request,
            // so the filter follows the payee type chosen in an earlier request.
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
        // field; pledgeetype is read at each registration (each request) and must be non-null.
        if ("pledge".equals(getModel().getValue("tradetype")) && getModel().getProperty("pledgeebase") != null) {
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
        if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(getModel().getValue("tradetype")) && getModel().getProperty("agreepayertype") != null) {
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

	/*
	 * Drives a draft trade bill edit form through its data model and view. It switches the pledgee and
	 * pledgee account fields between base-data pickers and free-text inputs according to the pledgee
	 * type, and sets their required flags for electronic drafts. It maps each trade type to the draft
	 * statuses it may start from. It builds a credit limit request from bill fields before the credit
	 * limit picker opens, and copies matching credit usage records into the credit currency and amount
	 * fields. For endorsements it fills the counterparty account name from bank records or the
	 * endorsee text. For redeem bills it limits the draft type list to business settlement types.
	 *
	 * Every method reads and writes the current bill only through getModel() and getView(), so the
	 * methods share no state of their own beyond that form model.
	 */

    /**设置质权人相关*/
    private void setPledgeeor() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // When the pledgee type is empty, the whole method does nothing, so visibility and
        // required flags keep their earlier state.
        String pledgeeType = model.getDataEntity().getString("pledgeetype");
        if (EmptyUtil.isNoEmpty(pledgeeType)) {
            // Clears the account before the type switch so that an account chosen under the
            // previous pledgee type cannot remain. The new type is also copied into
            // pledgeetypebase.
            model.setValue("pledgeeaccount", null);
            model.setValue("pledgeetypebase", pledgeeType);
            getModel().setValue("pledgeeaccounttext", null);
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
                    DynamicObject recBody = this.getModel().getDataEntity().getDynamicObject("recbody");
                    useBean.setFinOrgId((Long)recBody.getPkValue());
                    useBean.setCurrencyId((Long)((DynamicObject)this.getModel().getValue("currency")).getPkValue());
                    // Credit type and credit variety are filled only when a draft type is set. The
                    // variety is the draft type's name.
                    DynamicObject draftbilltype =
                        this.getModel().getDataEntity().getDynamicObject("drafttype");
                    if (EmptyUtil.isNoEmpty(draftbilltype)) {
                        DynamicObject cresditTypeDy =
                            this.getModel().getDataEntity().getDynamicObject("credittype");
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
                        this.getModel().getDataEntity().getDynamicObjectCollection("entrys");
                    DynamicObject maxDateDy = entrys.stream().max(Comparator
                        .comparing(e -> e.getDynamicObject("draftbill").getDate("draftbillexpiredate"))).orElse(null);
                    useBean.setEndDate(maxDateDy == null ? null : maxDateDy.getDynamicObject("draftbill").getDate("draftbillexpiredate"));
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
            beendorsorName = this.getModel().getDataEntity().getString("beendorsortext");
        }
        this.setOppAccName(tradeTypeStr, beendorsorName);
    }

    public void setOppAccName(Object tradeTypeStr, String beendorsorName) {
        // Other trade types leave oppaccname untouched.
        if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeTypeStr)) {
            // Cleared first, so a name from an earlier endorsee cannot survive when the new
            // lookups find nothing.
            this.getModel().setValue("oppaccname", null);
            String payeeTypeText = this.getModel().getDataEntity().getString("payeetypetext");
            String bankAcct = this.getModel().getDataEntity().getString("bankacct");
            // There are three routes by payee type. bos_org searches that organisation's bank
            // accounts. Supplier and customer use the endorsee's bank entries or a cas parameter.
            // Any other type relies only on the fallback below.
            if (!"bd_supplier".equals(payeeTypeText) && !"bd_customer".equals(payeeTypeText)) {
                if ("bos_org".equals(payeeTypeText)) {
                    DynamicObject beenDorSor =
                        this.getModel().getDataEntity().getDynamicObject("beendorsor");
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
                            this.getModel().setValue("oppaccname", bankAccts[0].getString("acctname"));
                        }
                    }
                }
            } else {
                DynamicObject beenDorSor =
                    this.getModel().getDataEntity().getDynamicObject("beendorsor");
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
                                this.getModel().setValue("oppaccname", bankAccts[0].getString("acctname"));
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
