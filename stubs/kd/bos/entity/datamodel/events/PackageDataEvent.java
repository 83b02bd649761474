/*
 * Stand-in for the platform's package data event: raised for each cell a grid packages for
 * display, with the control of the column, the row and the value to show (which plugins may edit).
 */
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class PackageDataEvent extends EventObject {
    private final Object rowData;
    private final Object formatValue;

    public PackageDataEvent(Object source, Object rowData, Object formatValue) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
    }

    public Object getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }
}
