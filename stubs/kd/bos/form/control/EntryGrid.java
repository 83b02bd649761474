/* Stand-in for the platform's entry grid: the entry's rows, sorted on a field when asked. */
package kd.bos.form.control;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

public class EntryGrid extends Control {
    private final IDataModel model;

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
}
