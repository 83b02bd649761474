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
package kd.tmc.cdm.formplugin.tradebill;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.enums.BillMediumEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.TradeBillAmountHelper;
import kd.tmc.cdm.common.helper.TradeBillHelper;
import kd.tmc.cdm.common.resource.CdmBizResource;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

public class TradeBillTplEdit extends AbstractTmcBillEdit {

	private static Log logger = LogFactory.getLog(TradeBillTplEdit.class);//日志


    /**
     * Option of the operation last cancelled for a confirm dialog, kept so the confirm callback
     * can rerun it. Each confirm branch overwrites it, so when several dialogs are raised in one
     * pass only the last assignment survives.
     */
    private OperateOption pendingOption;

	//操作成功后需刷新页面的操作标识集合
	private static final String[] needUpdateOpKeyArr = new String[]{"save", "submit", "submitele", "drawbillsave", "canceldrawbill", "audit", "unaudit",
			"drawbillfail", "repay", "rejectrefund", "syncebstatus"};

	/**
	 * Raised just before reCalcSubFirstLineData writes the recalculated amount into row 0, so a
	 * change to that cell can be told apart from a user edit; nothing in this class lowers it
	 * again.
	 */
	private boolean skipPropChange;

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation's option carries a "cdm_op_confirmed" variable; when it reads "true" the
		// operation was already confirmed, so every check below is skipped and the operation runs
		// unchanged.
		AbstractOperate operate = (AbstractOperate) args.getSource();
		OperateOption optIn = operate.getOption();
		if (optIn != null && "true".equals(optIn.getVariableValue("cdm_op_confirmed", "false"))) {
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
				String billMedium = draftType.getString("billmedium");
				if(!ObjectUtils.isEmpty(reBody)){
					DynamicObject bank_cate = reBody.getDynamicObject("bank_cate");
					if(EmptyUtil.isNoEmpty(bank_cate)){
						number = bank_cate.getString("number");
					}
				}
				// The company is read without a null check here; the earlier company check only
				// covers newentry and selectdraft.
				Object company = draftBizBill.getDynamicObject("company").getPkValue();
				boolean inElecticdirconset = this.isInElecticdirconset(company);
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
			long e_subbillstartflag_N = ((DynamicObject) subEntrys.get(size - 1)).getLong("e_subbillendflag") + 1L;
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
		BigDecimal bigDecimal = new BigDecimal(BigInteger.ZERO);
		BigDecimal bigZero = new BigDecimal(BigInteger.ZERO);
		if (null != value) {
			try {
				bigDecimal = new BigDecimal(value.toString());
			} catch (Exception ex) {
				// An unparsable interest value is logged and counts as zero, so it still leads to
				// the automatic calculation.
				logger.error("Exception is", ex);
			}
		}
		FormShowParameter sp = this.getView().getFormShowParameter();
		OperationStatus status = sp.getStatus();
		if ((value == null || bigDecimal.compareTo(bigZero) <= 0)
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

}
