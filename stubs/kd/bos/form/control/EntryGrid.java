/*
 * Stand-in for the platform's entry grid: the entry's rows, sorted on a field when asked, and
 * packaged for display through the grid's package data listeners.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;

public class EntryGrid extends Control {
    private final IDataModel model;
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    public EntryGrid(String key, IDataModel model) {
        super(key);
        this.model = model;
    }

    /** Sorts the grid's rows on the field, 1 ascending, 2 descending (empty values first). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void setRowSort(String field, int sortType) {
        List<DynamicObject> rows = model.getEntryEntity(getKey());
        Comparator<DynamicObject> order = Comparator.comparing(row -> (Comparable)row.get(field),
                Comparator.nullsFirst(Comparator.naturalOrder()));
        rows.sort(sortType == 2 ? order.reversed() : order);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        packageDataListeners.clear();
    }

    /** What the platform does when it packages a row's operation column for display: the row's buttons. */
    public List<OperationColItem> packageData(OperationColumn column, int row) {
        return column.packageData(model.getEntryRowEntity(getKey(), row), packageDataListeners);
    }
}
