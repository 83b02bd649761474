/*
 * Stand-in for the platform's operation column of an entry grid: the buttons (operation keys) its
 * metadata lists, packaged afresh for each row so that plugins can hide or lock them per row.
 */
package kd.bos.form.control;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.form.operatecol.OperationColItem;

public class OperationColumn extends Control {
    private final List<String> operationKeys;

    public OperationColumn(String key, List<String> operationKeys) {
        super(key);
        this.operationKeys = operationKeys;
    }

    /** The row's buttons after the grid's package data listeners had their say. */
    public List<OperationColItem> packageData(DynamicObject row, List<PackageDataListener> listeners) {
        List<OperationColItem> items = operationKeys.stream().map(OperationColItem::new).collect(Collectors.toList());
        PackageDataEvent e = new PackageDataEvent(this, row, items);
        listeners.forEach(listener -> listener.packageData(e));
        return items;
    }
}
