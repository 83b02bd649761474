/*
 * Stand-in for the platform's bill list control: the rows of an entity that pass its filters (the
 * list's own, the ones its set-filter listeners add, the control filter and data permission
 * filters), loaded through a data provider the plugins may replace; selection, focus, hyperlinks
 * and row clicks. The form's main list ("billlistap") also raises the list plugins' events.
 */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.HyperLinkClickEvent;
import kd.bos.form.control.events.HyperLinkClickListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final ListView view;
    private final String entityId;
    private final ListModel listModel = new ListModel();
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<ListRowClickListener> rowClickListeners = new ArrayList<>();
    private final List<ListRowClickListener> rowDoubleClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final List<SetFilterListener> setFilterListeners = new ArrayList<>();
    private List<QFilter> dataPermQFilters = new ArrayList<>();
    private QFilter filter;
    private ListDataProvider provider;
    private DynamicObjectCollection rows;
    private Object focusRowPkId;

    public BillList(String key, String entityId, ListView view) {
        super(key);
        this.entityId = entityId;
        this.view = view;
    }

    private boolean isMain() {
        return view.getMainList() == this;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** A scheme's conditions; the stand-in has no schemes, so this drops the control filter. */
    public void setFilter(FilterCondition condition) {
        this.filter = null;
    }

    public List<QFilter> getDataPermQFilters() {
        return dataPermQFilters;
    }

    public void setDataPermQFilters(List<QFilter> dataPermQFilters) {
        this.dataPermQFilters = dataPermQFilters;
    }

    public IListModel getListModel() {
        return listModel;
    }

    /** Loads the rows again through the data provider; the main list then raises afterBindData. */
    public void refresh() {
        if (provider == null) {
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            view.fire(plugin -> plugin.beforeCreateListDataProvider(args));
            provider = args.getListDataProvider() != null ? args.getListDataProvider() : new ListDataProvider();
        }
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(isMain() ? view.getSearchFilters() : List.<QFilter>of()));
        if (isMain()) {
            view.fire(plugin -> plugin.setFilter(e));
        }
        setFilterListeners.forEach(listener -> listener.setFilter(e));
        FilterParameter parameter = new FilterParameter();
        parameter.getQFilters().addAll(e.getQFilters());
        parameter.getQFilters().addAll(e.getCustomQFilters());
        if (filter != null) {
            parameter.getQFilters().add(filter);
        }
        listModel.setFilterParameter(parameter);
        List<QFilter> applied = new ArrayList<>(parameter.getQFilters());
        dataPermQFilters.stream().filter(Objects::nonNull).forEach(applied::add);
        provider.setEntityId(entityId);
        provider.setQFilters(applied);
        rows = provider.getData(0, Integer.MAX_VALUE);
        if (isMain()) {
            view.afterBindData(this);
        }
    }

    public void refreshData() {
        refresh();
    }

    public void clearData() {
        rows = new DynamicObjectCollection(null);
        clearSelection();
    }

    /** The rows the list shows, loaded at first use. */
    public DynamicObjectCollection getRows() {
        if (rows == null) {
            refresh();
        }
        return rows;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        getRows().forEach(row -> all.add(new ListSelectedRow(row.getPkValue())));
        return all;
    }

    public void setCellFieldValue(String field, int index, Object value) {
        getRows().get(index).set(field, value);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public void clearSelection() {
        selectedRows.clear();
        focusRowPkId = null;
    }

    /** Selects the row at this index of the rows shown, if there is one. */
    public void selectRows(int index) {
        clearSelection();
        if (index < getRows().size()) {
            focusRowPkId = getRows().get(index).getPkValue();
            selectedRows.add(new ListSelectedRow(focusRowPkId));
        }
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return focusRowPkId == null ? null : new ListSelectedRow(focusRowPkId);
    }

    public void addListRowClickListener(ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void addListRowDoubleClickListener(ListRowClickListener listener) {
        rowDoubleClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public void addSetFilterListener(SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /** What the platform does when the user selects rows (given by pk): the last one clicked gets the focus. */
    public void select(List<Object> pks) {
        clearSelection();
        for (Object pk : pks) {
            DynamicObject row = row(pk);
            focusRowPkId = row.getPkValue();
            selectedRows.add(new ListSelectedRow(focusRowPkId));
            ListRowClickEvent evt = new ListRowClickEvent(this, new ListSelectedRow(focusRowPkId));
            rowClickListeners.forEach(listener -> listener.listRowClick(evt));
            if (isMain()) {
                view.fire(plugin -> plugin.listRowClick(evt));
            }
        }
    }

    /** What the platform does when the user double-clicks a row: the row is selected, then the listeners are told. */
    public void doubleClick(Object pk) {
        select(List.of(pk));
        ListRowClickEvent evt = new ListRowClickEvent(this, new ListSelectedRow(focusRowPkId));
        rowDoubleClickListeners.forEach(listener -> listener.listRowDoubleClick(evt));
        if (isMain()) {
            view.fire(plugin -> plugin.listRowDoubleClick(evt));
        }
    }

    /** What the platform does when the user clicks a hyperlink cell: the row gets the focus, then the listeners are told. */
    public void hyperLinkClick(String fieldName, Object pk) {
        if (pk != null) {
            select(List.of(pk));
        }
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName);
        hyperClickListeners.forEach(listener -> listener.hyperLinkClick(evt));
    }

    private DynamicObject row(Object pk) {
        return getRows().stream().filter(row -> Objects.equals(String.valueOf(row.getPkValue()), String.valueOf(pk)))
                .findFirst().orElseThrow(() -> new IllegalArgumentException("the list " + getKey() + " shows no row " + pk));
    }
}
