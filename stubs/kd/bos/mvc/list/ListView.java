/*
 * Stand-in for the platform's list view: a form (see FormView for operations, confirms and child
 * forms) whose metadata names the entity it lists ("list"), its common filter columns
 * ("filters"; company.id starts at the current org) and its bill list controls ("billlist", or
 * "billlist:ENTITY" for another entity; "billlistap" is always there); its toolbar's items reach
 * every list plugin. On open it raises registerListener, filterContainerInit, each column's
 * filterColumnSetFilter, beforeBindData, then loads the main list, whose every load raises
 * setFilter and afterBindData.
 */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterContext;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements IListView {
    public static final String MAIN_LIST = "billlistap";
    private final String billFormId;
    private final List<FilterColumn> commonFilterColumns = new ArrayList<>();
    private final List<QFilter> searchFilters = new ArrayList<>();
    private final ControlFilters controlFilters = new ControlFilters();
    private final Map<String, BillList> lists = new LinkedHashMap<>();
    private boolean binding;

    public ListView(ListShowParameter parameter) {
        super(parameter, null);
        billFormId = getMeta().getString("list");
        parameter.setBillFormId(billFormId);
        JSONArray filters = getMeta().getJSONArray("filters");
        if (filters != null) {
            long org = RequestContext.get().getOrgId();
            for (Object field : filters) {
                CommonFilterColumn column = new CommonFilterColumn((String)field, new FilterContext(controlFilters));
                // the company column starts at the current org, when there is one
                if ("company.id".equals(field) && org != 0) {
                    column.setDefaultValue(String.valueOf(org));
                }
                commonFilterColumns.add(column);
            }
        }
    }

    @Override
    public void open() throws ReflectiveOperationException {
        attachPlugins();
        Toolbar toolbar = getControl("tbmain");
        fire(toolbar::addItemClickListener);
        EventObject e = new EventObject(this);
        fire(plugin -> plugin.registerListener(e));
        FilterContainerInitArgs init = new FilterContainerInitArgs(commonFilterColumns);
        fire(plugin -> plugin.filterContainerInit(init));
        for (FilterColumn column : commonFilterColumns) {
            SetFilterEvent columnFilter = new SetFilterEvent(column, new ArrayList<>());
            fire(plugin -> plugin.filterColumnSetFilter(columnFilter));
            showColumn(column, columnFilter.getQFilters());
            if (!column.getDefaultValues().isEmpty()) {
                controlFilters.getFilters().put(column.getFieldName(), new ControlFilter(new ArrayList<>(column.getDefaultValues())));
                searchFilters.add(new QFilter(column.getFieldName(), "in", column.getDefaultValues()));
            }
        }
        fire(plugin -> plugin.beforeBindData(e));
        getMainList().refresh();
    }

    /** Raises an event on each list plugin of the form. */
    public void fire(Consumer<AbstractListPlugin> event) {
        getPlugins().stream().filter(AbstractListPlugin.class::isInstance).map(AbstractListPlugin.class::cast).forEach(event);
    }

    /** Raised by the main list after each load (not again while the plugins handle it). */
    public void afterBindData(BillList list) {
        if (!binding) {
            binding = true;
            try {
                EventObject e = new EventObject(list);
                fire(plugin -> plugin.afterBindData(e));
            } finally {
                binding = false;
            }
        }
    }

    private void showColumn(FilterColumn column, List<QFilter> filters) {
        List<String> shown = new ArrayList<>();
        if (column instanceof CommonFilterColumn && !((CommonFilterColumn)column).getComboItems().isEmpty()) {
            shown.add(((CommonFilterColumn)column).getComboItems().stream()
                    .map(item -> item.getValue() + " " + item.getCaption()).collect(Collectors.joining(", ")));
        }
        if (!filters.isEmpty()) {
            String field = column.getFieldName().split("\\.")[0];
            String ref = EntityMetadataCache.getDataEntityType(billFormId).getProperty(field).getRefEntity();
            shown.add(filters.stream().map(String::valueOf).collect(Collectors.joining(" and ")) + " -> "
                    + Store.rows(ref).stream().filter(row -> filters.stream().allMatch(f -> f.match(row)))
                    .map(row -> row.getPkValue() + " " + row.getString("name")).collect(Collectors.joining(", ")));
        }
        if (!column.getDefaultValues().isEmpty()) {
            shown.add("default=" + column.getDefaultValues().stream().map(String::valueOf).collect(Collectors.joining(",")));
        }
        if (!shown.isEmpty()) {
            show("filter " + column.getFieldName() + ": " + String.join(" ", shown));
        }
    }

    /**
     * What the platform does when the user searches with the filter panel: FIELD -> values. The
     * lists keep the data-permission filters given to them; a fast filter's value is the text of its condition.
     */
    public void search(Map<String, List<Object>> values) {
        Map<String, List<Map<String, List<Object>>>> filterValues = new LinkedHashMap<>();
        List<QFilter> fastQFilters = new ArrayList<>();
        searchFilters.clear();
        controlFilters.getFilters().clear();
        controlFilters.getFastFilters().clear();
        values.forEach((field, value) -> {
            boolean common = commonFilterColumns.stream().anyMatch(column -> column.getFieldName().equals(field));
            Map<String, List<Object>> entry = new LinkedHashMap<>();
            entry.put("FieldName", new ArrayList<>(List.of(field)));
            entry.put("Value", new ArrayList<>(value));
            filterValues.computeIfAbsent(common ? "customfilter" : "fastfilter", k -> new ArrayList<>()).add(entry);
            QFilter filter = common ? new QFilter(field, "in", value) : new QFilter(field, "expr", field + " like %" + value.get(0) + "%");
            (common ? searchFilters : fastQFilters).add(filter);
            (common ? controlFilters.getFilters() : controlFilters.getFastFilters()).put(field, new ControlFilter(new ArrayList<>(value)));
        });
        searchFilters.addAll(fastQFilters);
        FilterContainerSearchClickArgs args = new FilterContainerSearchClickArgs(filterValues, fastQFilters);
        fire(plugin -> plugin.filterContainerSearchClick(args));
        getMainList().refresh();
    }

    /** What the platform does when the user clicks a hyperlink cell of the main list. */
    public void hyperLinkClick(String fieldName, Object pk) {
        getMainList().hyperLinkClick(fieldName, pk);
        HyperLinkClickArgs args = new HyperLinkClickArgs(fieldName);
        fire(plugin -> plugin.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            showBill(getFocusRowPkId());
        }
    }

    /** What the platform does when the user double-clicks a row of the main list: then the bill opens. */
    public void doubleClick(Object pk) {
        getMainList().doubleClick(pk);
        showBill(getFocusRowPkId());
    }

    private void showBill(Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(billFormId);
        parameter.setPkId(pk);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, parameter);
        fire(plugin -> plugin.beforeShowBill(e));
        showForm(parameter);
    }

    /** The filters the main list starts each load with: the show parameter's, then the filter panel's. */
    public List<QFilter> getSearchFilters() {
        ListFilterParameter parameter = ((ListShowParameter)getFormShowParameter()).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(parameter.getQFilters());
        if (parameter.getFilter() != null) {
            filters.add(parameter.getFilter());
        }
        filters.addAll(searchFilters);
        return filters;
    }

    @Override
    public ControlFilters getControlFilters() {
        return controlFilters;
    }

    public BillList getMainList() {
        return getControl(MAIN_LIST);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        JSONObject declared = getMeta().getJSONObject("controls");
        String kind = declared == null ? null : declared.getString(key);
        if (MAIN_LIST.equals(key) || kind != null && kind.startsWith("billlist")) {
            String entity = kind != null && kind.startsWith("billlist:") ? kind.substring(9) : billFormId;
            return (T)lists.computeIfAbsent(key, k -> new BillList(k, entity, this));
        }
        return super.getControl(key);
    }

    /** The fields the list shows ("columns" in the form's metadata). */
    public List<String> getColumns() {
        JSONArray columns = getMeta().getJSONArray("columns");
        return columns == null ? List.of() : columns.toJavaList(String.class);
    }

    /** A list's operation is on its entity and carries the focused row. */
    @Override
    protected FormOperate createOperate(String key, OperateOption option) {
        return new Donothing(key, billFormId, option, getMainList().getCurrentSelectedRowInfo());
    }

    /** The platform's part of an operation on a list: refresh reloads the list, others run on the selected rows. */
    @Override
    protected void runOperation(String key, OperateOption option, OperationResult result) {
        if ("refresh".equals(key)) {
            getMainList().refresh();
            return;
        }
        DynamicObject[] rows = Arrays.stream(getSelectedRows().getPrimaryKeyValues())
                .map(pk -> BusinessDataServiceHelper.loadSingle(pk, billFormId)).toArray(DynamicObject[]::new);
        OperationServiceHelper.execute(key, billFormId, rows, option, result);
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return getMainList().getSelectedRows();
    }

    @Override
    public Object getFocusRowPkId() {
        return getMainList().getFocusRowPkId();
    }

    @Override
    public String getBillFormId() {
        return billFormId;
    }
}
