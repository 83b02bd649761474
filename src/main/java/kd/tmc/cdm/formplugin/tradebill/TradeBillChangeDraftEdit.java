/*
 * Guards and launches the change-draft operation on a draft trade bill, and opens its change
 * history. Before changedraft runs, a chain of checks cancels the operation with a tip on the
 * first failure. The checks cover trade type, the repay/reject-refund state, the one-to-one rule
 * for draft-allocation sources, isdrawfail, and the bill-level transaction status. After it runs,
 * the failed entries that are neither repaid nor reject-refunded are collected and checked against
 * a loaded copy of the bill for entries already in change. They are then passed, keyed by draft
 * id, to a new cdm_draftbillchange page. querychangerecord filters cdm_draftbillchange by bill
 * number and opens a list only when a match exists.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SourceEnum;
import kd.tmc.cdm.common.helper.CdmCommonHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * 交易单据换票页面插件
 */
public class TradeBillChangeDraftEdit extends AbstractTmcBillEdit {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs event) {
		super.beforeDoOperation(event);
		FormOperate formOperate = (FormOperate) event.getSource();
		String operateKey = formOperate.getOperateKey();

		DynamicObject data = this.getModel().getDataEntity(true);

		// The checks run in a fixed order and each one returns after cancelling, so the user sees
		// only the first rule that fails.
		if ("changedraft".equals(operateKey)) {

			if (!DraftTradeTypeEnum.ENDORSE.getValue().equals(data.getString("tradetype"))
					&& !DraftTradeTypeEnum.PLEDGE.getValue().equals(data.getString("tradetype"))) {
				// 请检查业务类型是否为背书或质押类型
				this.getView().showTipNotification(ResManager.loadKDString("只有背书、质押业务支持换票。", "TradeBillChangeDraftEdit_8",
						"tmc-cdm-formplugin", new Object[0]));
				event.setCancel(true);
				return;
			}

			// 失败重付或拒收退票的不允许换票
			if (isRepayOrRejectRefund(data)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已经失败重付或拒收退票的票据不支持换票操作。", "TradeBillChangeDraftEdit_3", "tmc-cdm-formplugin", new Object[0]));
				event.setCancel(true);
				return;
			}

			// For draft-allocation sources, only a count above one cancels; for example, two
			// FAILING entries with neither repay flag set are rejected, while zero or one eligible
			// entry passes.
			if (this.isFromDraftAllocate(data)) { // 来源于票据调度的
				DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
				List<DynamicObject> tranFailEntries = entries.stream()
						.filter(e -> DraftTranStatusEnum.FAILING.getValue().equals(e.getString("transtatus"))
								&& !e.getBoolean("entryisrepay") && !e.getBoolean("entryisrejectrefund"))
						.collect(Collectors.toList());

				if (EmptyUtil.isNoEmpty(tranFailEntries) && tranFailEntries.size() > 1) {
					this.getView().showTipNotification(ResManager.loadKDString("来源系统为“票据调度”的业务处理单只允许一对一换票。",
							"TradeBillChangeDraftEdit_9", "tmc-cdm-formplugin", new Object[0]));
					event.setCancel(true);
					return;
				}
			}

			// A bill already confirmed as failed is rejected whatever its entry statuses are.
			boolean isDrawFail = (Boolean) this.getModel().getValue("isdrawfail");
			if (isDrawFail) {
				this.getView().showTipNotification(
						ResManager.loadKDString("已经确认失败的单据不支持换票操作。", "TradeBillChangeDraftEdit_7", "tmc-cdm-formplugin", new Object[0]));
				event.setCancel(true);
				return;
			}

			// 票据状态校验
			String draftBillStatus = data.getString("draftbilltranstatus");
			// Only bills whose overall transaction status is FAILING or PORSUCCESS pass; this last
			// check cancels without a return because nothing follows it.
			if (!DraftTranStatusEnum.FAILING.getValue().equals(draftBillStatus)
					&& !DraftTranStatusEnum.PORSUCCESS.getValue().equals(draftBillStatus)) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"业务处理单的票据交易状态不等于“交易失败”或“部分成功”时，不允许进行“换票”操作。",
						"TradeBillChangeDraftEdit_10",
						"tmc-cdm-formplugin", new Object[0]));

				event.setCancel(true);
			}
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		FormOperate formOperate = (FormOperate) event.getSource();
		String operateKey = formOperate.getOperateKey();

		DynamicObject data = this.getModel().getDataEntity(true);

		// The eligible-entry filter from the draft-allocation check is reapplied here, because its
		// result decides which drafts are sent to the change page.
		if ("changedraft".equals(operateKey)) {

			DynamicObjectCollection entries = data.getDynamicObjectCollection("entrys");
			List<DynamicObject> tranFailEntries = entries.stream()
					.filter(e -> DraftTranStatusEnum.FAILING.getValue().equals(e.getString("transtatus"))
							&& !e.getBoolean("entryisrepay") && !e.getBoolean("entryisrejectrefund"))
					.collect(Collectors.toList());

			// If no entry is eligible, for example when every failed entry is already repaid, only
			// a tip is shown; the operation has already run and is not cancelled.
			if (EmptyUtil.isEmpty(tranFailEntries)) {
				this.getView().showTipNotification(ResManager.loadKDString("已选票据存在票据交易状态为“交易失败”时才可以进行换票。",
						"TradeBillChangeDraftEdit_5", "tmc-cdm-formplugin", new Object[0]));
				return;
			}
			List<Object> transFailIdList = tranFailEntries.stream()
					.map(e -> e.getDynamicObject("draftbill").getPkValue())
					.collect(Collectors.toList());

			// The check uses a copy of the bill loaded by id, not the form model, so it reads the
			// isinchange flags held in that loaded copy.
			if (haveBillDoingChange(transFailIdList)) {
				this.getView().showTipNotification(ResManager.loadKDString("所选票据正在换票，请完成换票后再操作。",
						"TradeBillChangeDraftEdit_1", "tmc-cdm-formplugin", new Object[0]));
				return;
			}

			// The map is keyed by draft bill id, so if two eligible entries reference the same
			// draft, only the later entry's billlogid, billamt and entry id are kept.
			Map<Object, Map<String, Object>> needToChangeBillMap = new HashMap<>(16);
			tranFailEntries.forEach(entry -> {
				Map<String, Object> dataMap = new HashMap<>(8);

				Object pkValue = entry.getDynamicObject("draftbill").getPkValue(); //票据id
				dataMap.put("billlogid", entry.get("billlogid"));
				dataMap.put("billamt", entry.get("billamt"));
				dataMap.put("tradeEntryId", entry.getPkValue());
				needToChangeBillMap.put(pkValue, dataMap);

			});

			Map<String, Object> param = new HashMap<>();
			Map<String, Object> customParam = new HashMap<>();
			// 交易id
			Long pkValue = Long.parseLong(this.getModel().getValue("id").toString());
			customParam.put("id", pkValue);
			//需要换票的票据信息
			customParam.put("needToChangeBills", needToChangeBillMap);
			param.put("customParam", customParam);
			param.put("formId", "cdm_draftbillchange");
			param.put("showType", ShowType.MainNewTabPage);
			CdmCommonHelper.showWebBill(param, this);
		}

		if ("querychangerecord".equals(operateKey)) {
			// Nothing is shown when the operation itself failed.
			if (!event.getOperationResult().isSuccess()) {
				return;
			}
			String tradeBillNo = data.getString("billno");
			QFilter qFilter = new QFilter("tradebillno", "=", tradeBillNo);
			// The existence query avoids opening an empty list; a blank bill number goes straight
			// to the no-record tip.
			if (EmptyUtil.isNoEmpty(tradeBillNo)
					&& QueryServiceHelper.exists("cdm_draftbillchange", new QFilter[]{qFilter})) {
				ListShowParameter showParameter = new ListShowParameter();
				showParameter.setFormId("bos_list");
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setBillFormId("cdm_draftbillchange");
				List<QFilter> qFiltersCol = showParameter.getListFilterParameter().getQFilters();
				qFiltersCol.add(qFilter);

				getView().showForm(showParameter);
			} else {
				getView().showTipNotification(ResManager.loadKDString("本单据暂无换票记录。",
						"TradeBillChangeDraftEdit_4", "tmc-cdm-formplugin", new Object[0]));
			}

		}
	}

	/**
	 * 是否失败重付/拒收退票
	 */
	private boolean isRepayOrRejectRefund(DynamicObject tradeBill) {
		DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
		List<DynamicObject> dataList = entries.stream()
				.filter(e -> DraftTranStatusEnum.FAILING.getValue().equals(e.getString("transtatus")))
				.collect(Collectors.toList());

		// Returns true only if at least one entry is FAILING and every FAILING entry is flagged as
		// repaid or reject-refunded. For example, one repaid and one unflagged failing entry gives
		// false, and a bill with no failing entry also gives false.
		return EmptyUtil.isNoEmpty(dataList)
				&& dataList.stream().allMatch(e -> e.getBoolean("entryisrepay") || e.getBoolean("entryisrejectrefund"));
	}

	/**
	 * 已选票据中存在换票中的
	 */
	private boolean haveBillDoingChange(List<Object> selectBillIds) {
		DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(this.getModel().getValue("id"), "cdm_drafttradebill");
		DynamicObjectCollection entries = tradeBill.getDynamicObjectCollection("entrys");
		for (DynamicObject entry : entries) {
			// An in-change entry blocks the change only if its draft's primary key is among the
			// selected ids, compared with equals.
			if (entry.getBoolean("isinchange") && selectBillIds.contains(entry.getDynamicObject("draftbill").getPkValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 是否来源于票据调度
	 */
	private boolean isFromDraftAllocate(DynamicObject data) {
		// The source code comes first in the comparison, so a null source on the bill yields
		// false.
		return StringUtils.equals(SourceEnum.CDM_DRAFT_ALLOCATE.getValue(), data.getString("source"));
	}

}
