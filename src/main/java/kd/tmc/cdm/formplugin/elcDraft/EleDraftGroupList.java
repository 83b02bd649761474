/*
 * Drives a two-list query page: the card list "cardbilllist" shows bills and the grid "billlistap"
 * shows the detail rows of the card row that is selected. Filter search, first filter init and the
 * refresh operation all build a company and bill-number filter and pass it to refreshCard, which
 * rebuilds the card list's filter and reloads it. The grid is narrowed through a set-filter
 * listener and through data-permission filters to entryentity.e_billid equal to the selected
 * card's primary key. Hyperlinks, double-clicks and the "message" operation open related forms in
 * new tabs.
 */
package kd.tmc.cdm.formplugin.elcDraft;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.Donothing;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.cdm.formplugin.elcDraft.provider.GetListDataProvider;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcDataBaseList;

import org.apache.commons.lang3.StringUtils;

public class EleDraftGroupList extends AbstractTmcDataBaseList{

	private static final Log logger = LogFactory.getLog(EleDraftGroupList.class);
	
	/**
	 * Reads company values from the custom filter and bill numbers from the fast filter and merges
	 * them into one card filter. Example: companies ["101","102"] and bill numbers ["A","B"] give
	 * company.id in {101,102} combined with (billno ftlike A or billno ftlike B).
	 */
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		QFilter newCompanyFilter = null;
		QFilter companyFilter = null;
		List<QFilter> fastFilters = args.getFastQFilters();
		Map<String, List<Map<String, List<Object>>>> filterValues = args.getFilterValues();
		List<Map<String, List<Object>>> customfilterList = filterValues.get("customfilter");
		List<Map<String, List<Object>>> fasefilterList = filterValues.get("fastfilter");
		if(EmptyUtil.isNoEmpty(customfilterList)) {
			for(Map<String, List<Object>> filterMap : customfilterList) {
				if("company.id".equals(filterMap.get("FieldName").get(0))) {
					List<Object> companyIdList = filterMap.get("Value");
					if(EmptyUtil.isNoEmpty(companyIdList) && EmptyUtil.isNoEmpty(companyIdList.get(0))) {
						// Blank entries are dropped before parsing. Any value whose text is not a
						// whole number makes Long.parseLong throw NumberFormatException.
						Set<Long> companyIdSet = companyIdList.stream().filter(EmptyUtil::isNoEmpty).map(companyId->Long.parseLong(companyId.toString())).collect(Collectors.toSet());
						newCompanyFilter = new QFilter("company.id", "in", companyIdSet);
						// The same id set is built into two separate filters. newCompanyFilter can
						// then take on bill-number conditions, while companyFilter goes to the
						// detail grid with the company condition only.
						companyFilter = new  QFilter("company.id", "in", companyIdSet);
					}
				}
			}
		}
						
		if(EmptyUtil.isNoEmpty(fasefilterList)) {
			for(Map<String, List<Object>> filterMap : fasefilterList) {
				if("e_billnumber".equals(filterMap.get("FieldName").get(0))) {
					List<Object> draftbillnoList = filterMap.get("Value");
					if(EmptyUtil.isNoEmpty(draftbillnoList) && EmptyUtil.isNoEmpty(draftbillnoList.get(0))) {
						QFilter draftbillnoFilters = null;
						// The first bill number starts the filter and each later one is or'ed onto
						// it. The result is one text-match condition that accepts any of the
						// entered numbers.
						for(Object draftbillno : draftbillnoList) {
							if(null != draftbillnoFilters) {
								draftbillnoFilters.or(new QFilter("billno", "ftlike", draftbillno));
								continue;
							}
							draftbillnoFilters = new QFilter("billno", "ftlike", draftbillno);
						}
						// With a company filter present, the bill-number conditions are and'ed
						// onto it. Otherwise they become the whole card filter.
						if(null != newCompanyFilter) {
							newCompanyFilter.and(draftbillnoFilters);
							continue;
						}
						newCompanyFilter = draftbillnoFilters;
					}
				}
			}
		}
		
		List<Map<String, List<Object>>> fastFilterValues = args.getFastFilterValues();
		refreshCard(newCompanyFilter, fastFilters);
		// Emptied only after refreshCard has read fastFilters. fastFilters is a separate list
		// taken from the args earlier.
		if(fastFilterValues != null){
			fastFilterValues.clear();
		}
		//获取赋值details的控件
		BillList cardBillList = (BillList)this.getControl("cardbilllist");
		BillList billlistap = (BillList)this.getControl("billlistap");
		// A fresh list replaces the grid's data-permission filters, so the company and bill
		// conditions of an earlier search do not pile up.
		billlistap.setDataPermQFilters(new ArrayList<QFilter>());
		if(companyFilter != null) {
			billlistap.getDataPermQFilters().add(companyFilter);
		}
		//获取选中行的详情
		ListSelectedRow currentSelectedRowInfo = cardBillList.getCurrentSelectedRowInfo();
		// Narrows the grid to the card row still selected. refreshCard clears the card's selected
		// rows first, so this depends on getCurrentSelectedRowInfo still reporting a row.
		if (currentSelectedRowInfo != null) {
			billlistap.getDataPermQFilters().add(new QFilter("entryentity.e_billid", "=", (Long)currentSelectedRowInfo.getPrimaryKeyValue()));
		}
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		QFilter companyFilter = null;
		// The page-cache flag limits this block to the first filter init of the page. Later inits
		// leave the card and grid filters untouched.
		if(this.getPageCache().get("isFirstInit") == null) {
			this.getPageCache().put("isFirstInit", "true");
			for(FilterColumn filterColumn : args.getCommonFilterColumns()) {
				String fieldName = filterColumn.getFieldName();
				// Every common column whose field name contains "company." is scanned. If several
				// match with default values, the last one decides companyFilter.
				if(fieldName.contains("company.")) {
					List<Object> companyIdList = filterColumn.getDefaultValues();
					if(EmptyUtil.isNoEmpty(companyIdList) && EmptyUtil.isNoEmpty(companyIdList.get(0))) {
						Set<Long> companyIdSet = companyIdList.stream().filter(EmptyUtil::isNoEmpty).map(companyId->Long.parseLong(companyId.toString())).collect(Collectors.toSet());
						companyFilter = new QFilter("company.id", "in", companyIdSet);
					}
				}
			}
			if(EmptyUtil.isNoEmpty(companyFilter)) {
				refreshCard(companyFilter, null);
				BillList billlistap = (BillList)this.getControl("billlistap");
				List<QFilter> dataPermQFilters = new ArrayList<QFilter>();
				// A fresh list replaces the grid's data-permission filters, so only the default
				// company condition applies at first load.
				billlistap.setDataPermQFilters(dataPermQFilters);
				billlistap.getDataPermQFilters().add(companyFilter);
			}
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		BillList billListAp = (BillList)this.getControl("billlistap");
		BillList cardBillList = (BillList)this.getControl("cardbilllist");
		// When the card list is empty, the grid is cleared so it does not keep rows of a bill that
		// is no longer listed.
		if(EmptyUtil.isEmpty(cardBillList)) {
			return;
		}
		ListSelectedRowCollection currentListAllRowCollection = cardBillList.getCurrentListAllRowCollection();
		if(currentListAllRowCollection == null || currentListAllRowCollection.size() == 0) {
			billListAp.clearData();
		}
	}
	
	
	
	@Override
	public void registerListener(EventObject e) {
		logger.info("点票交易查询-初始化注册列表");
		super.registerListener(e);
		BillList billListAp = (BillList)this.getControl("billlistap");
		BillList cardBillList = (BillList)this.getControl("cardbilllist");
		// All listeners below need both lists. If either control is missing, none of them is
		// registered.
		if(EmptyUtil.isEmpty(cardBillList) || EmptyUtil.isEmpty( billListAp)){
			return;
		}
		/**
		 * 卡片列表的列表监听器
		 */
		cardBillList.addListRowClickListener(new ListRowClickListener() {
            public void listRowClick(ListRowClickEvent evt) {
            	ListSelectedRow selectCar = evt.getCurrentListSelectedRow();
            	if(selectCar != null){
        			// Clearing the grid's selection and reloading it makes the set-filter listener
        			// run again with the newly clicked card row. A bill condition a search left in the
        			// grid's data-permission filters would hide that row's details, so it goes.
        			billListAp.getDataPermQFilters().removeIf(filter -> "entryentity.e_billid".equals(filter.getProperty()));
        			billListAp.clearSelection();
					billListAp.refreshData();
	                   
        		}
            }
        });
		/**
		 * DataGrid列表的过滤器
		 */
		billListAp.addSetFilterListener(setFilterEvent->{
			// Only the first selected card row is used. With no selection, no bill condition is
			// added and the grid keeps its other filters.
			if (cardBillList.getSelectedRows() != null && !(cardBillList.getSelectedRows().isEmpty())) {
				Object primaryKey = cardBillList.getSelectedRows().get(0).getPrimaryKeyValue();
				setFilterEvent.addCustomQFilter(new QFilter("entryentity.e_billid", "=", (Long)primaryKey));
			}
		});
		/**
		 * 卡片列表的超链接监听器
		 */
		cardBillList.addHyperClickListener(hyperLinkClickEvent->{
			String fieldName = hyperLinkClickEvent.getFieldName();
			BaseShowParameter showParameter = new BaseShowParameter();
			Object focusRowPkId = ((BillList)hyperLinkClickEvent.getSource()).getFocusRowPkId();
			// Only the billno hyperlink is handled. It opens cdm_electronicbill read-only in a new
			// main tab for the card row that has focus.
			if("billno".equals(fieldName)){
				showParameter.setFormId("cdm_electronicbill");
				showParameter.setPkId(focusRowPkId);
				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				showParameter.setStatus(OperationStatus.VIEW);
				getView().showForm(showParameter);
			}
		});
		/**
		 * DataGrid列表的双击监听器
		 */
		billListAp.addListRowDoubleClickListener(new ListRowClickListener() {
			@Override
			public void listRowDoubleClick(ListRowClickEvent evt) {
				ListRowClickListener.super.listRowDoubleClick(evt);
				ListSelectedRow selectCar = evt.getCurrentListSelectedRow();
            	if(selectCar != null){
            		// The primary key of the double-clicked grid row is passed as the bank-log
            		// form's pkId.
            		Object focusRowPkId = selectCar.getPrimaryKeyValue();
            		openBankLog(focusRowPkId);
            	}
			}
		});
    }

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		// For the "message" operation, the focused list row's primary key is used the same way as
		// for a grid double-click.
		if ("message".equals(operateKey)) {
			Donothing source = (Donothing)args.getSource();
			openBankLog(source.getListFocusRow().getPrimaryKeyValue());
		}
	}
	
	/**弹窗打开银行日志**/
	public void openBankLog(Object focusRowPkId) {
		BaseShowParameter showParameter = new BaseShowParameter();
		showParameter.setFormId("bei_banklog");
		showParameter.setPkId(focusRowPkId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.EDIT);
		getView().showForm(showParameter);
	}
	
	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
	    // The list data comes from GetListDataProvider instead of the default provider.
	    args.setListDataProvider(new GetListDataProvider());
	}
	
	/**
	 * Builds the card list's filter in three steps. First, fast filters on e_billnumber, billno
	 * (the refresh's) or company.id are copied and or'ed together. Second, the field name
	 * e_billnumber inside the combined value text is rewritten to billno. Third, commonFilter is and'ed on. The result
	 * replaces the card's data-permission filters, is set as its filter, and the card is reloaded.
	 */
	private void refreshCard(QFilter commonFilter, List<QFilter> fastFilters) {
		BillList cardBillList = (BillList)this.getControl("cardbilllist");
		// 先清空之前的选中项, 如果没选中的话 还是上一笔提单 不正确
		cardBillList.getSelectedRows().clear();
		AtomicReference<QFilter> qFilter = new AtomicReference<QFilter>();
		if (fastFilters != null) {
			fastFilters.forEach(fastFilter -> {
				if ("e_billnumber".equals(fastFilter.getProperty()) || "billno".equals(fastFilter.getProperty()) || "company.id".equals(fastFilter.getProperty())) {
					if (qFilter.get()!= null) {
						// Copies are combined so that changes made here do not alter the caller's
						// fastFilters list.
						qFilter.get().or(fastFilter.copy());
					} else {
						qFilter.set(fastFilter.copy());
					}
				}
			});
		}
		QFilter filter = qFilter.get();
		if(filter != null) {
			// The combined filter's value is cast to String, and every occurrence of e_billnumber
			// in it is replaced with billno.
			String text = (String) filter.getValue();
			filter.__setValue(text.replaceAll("e_billnumber", "billno"));
		}
		if (commonFilter != null) {
			if (qFilter.get() != null) {
				qFilter.get().and(commonFilter);
			} else {
				// With no qualifying fast filter, commonFilter alone becomes the card filter.
				qFilter.set(commonFilter);
			}
		}
		// A fresh list replaces the card's data-permission filters, so the filter of an earlier
		// search or refresh is not and'ed on, and no filter at all adds none.
		cardBillList.setDataPermQFilters(new ArrayList<QFilter>());
		if (qFilter.get() != null) {
			cardBillList.getDataPermQFilters().add(qFilter.get());
		}
		cardBillList.setFilter(qFilter.get()); 
		cardBillList.refresh();
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate)args.getSource();
		if ("refresh".equals(formOperate.getOperateKey())) {
			// 如果是点击刷新按钮 执行以下查询  查询条件为单据号和组织
			List<Object> sourceBillNos = getControlFilters().getFastFilter("e_billnumber");
			Map<String, ControlFilter> filters = getControlFilters().getFilters();
			List<Object> companies = getControlFilters().getFilter("company.id");
			List<QFilter> fastFilters = null ;
			if (sourceBillNos != null && sourceBillNos.size() != 0) {
				fastFilters = new ArrayList<>(filters.size());
				List<QFilter> finalFastFilters = fastFilters;
				sourceBillNos.forEach(billno -> {
					QFilter fastFilter = new QFilter("billno", "ftlike", billno);
					finalFastFilters.add(fastFilter);
				});
			} 
			QFilter commonFilter = null;
			// A single non-blank company id gives an equality condition. Two or more give an "in"
			// condition. Each id must be a String holding a number, or the cast or Long.valueOf
			// fails.
			if (companies != null && companies.size() == 1 && StringUtils.isNotBlank((String)companies.get(0))) {
				commonFilter = new QFilter("company.id", "=", Long.valueOf((String)companies.get(0)));
			} else if (companies != null && companies.size() > 1) {
				List<Long> companyIds = companies.stream().map(companyId -> Long.valueOf((String)companyId)).collect(Collectors.toList());
				commonFilter = new QFilter("company.id", "in", companyIds);
			}
			refreshCard(commonFilter, fastFilters);
		}
	}
	
}
