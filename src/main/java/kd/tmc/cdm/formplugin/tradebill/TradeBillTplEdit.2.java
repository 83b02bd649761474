/*
 * Drives a draft trade bill edit form by reading the form model's draft type, trade type and entry
 * rows to decide which fields show, which trade types the combo offers, and what the pay-bill
 * entry holds. For refund trades the pay-bill entry is rebuilt from one of three sources (saved
 * entry rows, source-bill tracking, or a per-draft-bill lookup), and the newest pay bill found
 * becomes a single row. The row's values come from a positional TableValueSetter. Closing the form
 * skips the data-change check when a page-cache flag is set. All helpers work on the shared model
 * and view of the current form.
 */
package kd.tmc.cdm.formplugin.tradebill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * Form plugin for trade bills. Holds helpers that check split and electronic
 * bill conditions, toggle field visibility, initialise refund and pay-bill
 * entries, build a pay-bill table value, filter trade type combo items, and
 * handle the before-close check.
 */
public class TradeBillTplEdit extends AbstractTmcBillEdit {
	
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
			DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getEntryEntity("entrys");
			if (entrys != null && entrys.size() > 0) {
				// The header rptype is taken from the first entry row's draft bill only, and the
				// pay-bill entry is rebuilt only after that value is set.
				this.getModel().setValue("rptype", ((DynamicObject) entrys.get(0)).getDynamicObject("draftbill").getString("rptype"));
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
			DynamicObjectCollection entrys = (DynamicObjectCollection) this.getModel().getEntryEntity("entrys");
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
				public int compare(DynamicObject arg0, DynamicObject arg1) {
					Date createtime1 = arg0.getDate("createtime");
					Date createtime2 = arg1.getDate("createtime");
					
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
		ComboEdit paymentChannel = (ComboEdit)getControl("tradetype");
		List<ValueMapItem> comboItems = ((ComboProp)paymentChannel.getProperty()).getComboItems();
		//过滤
		for (ValueMapItem comboItem : comboItems) {
			String comboItemValue = (String)comboItem.getValue();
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
		paymentChannel.setComboItems(draftComboItems);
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
	

	private boolean isSplitType = false;
	private boolean isPayInterestType = false;
}
