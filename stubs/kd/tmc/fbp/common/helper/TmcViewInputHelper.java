/* Replacement for the maker's view input helper: picker filters and values set without the usual events. */
package kd.tmc.fbp.common.helper;

import java.util.function.Function;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class TmcViewInputHelper {
    /** Filters the field's picker by the filter the function gives when the picker opens. */
    public static void addF7Filter(IFormView view, String fieldKey, Function<BeforeF7SelectEvent, QFilter> filter) {
        BasedataEdit edit = view.getControl(fieldKey);
        edit.addBeforeF7SelectListener(evt -> ((ListShowParameter)evt.getFormShowParameter())
                .getListFilterParameter().setFilter(filter.apply(evt)));
    }

    /** Sets a value without firing propertyChanged, then redraws the cell. */
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value, int row) {
        model.beginInit();
        model.setValue(key, value, row);
        model.endInit();
        view.updateView(key, row);
    }

    /** Sets a value leaving the model's changed mark as it was. */
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.isDataChanged();
        model.setValue(key, value);
        model.setDataChanged(changed);
    }

    public static void setValWithoutDataChanged(IDataModel model, String key, Object value, int row) {
        boolean changed = model.isDataChanged();
        model.setValue(key, value, row);
        model.setDataChanged(changed);
    }
}
