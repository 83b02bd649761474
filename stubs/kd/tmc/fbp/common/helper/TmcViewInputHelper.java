/* Replacement for the maker's view input helper: picker filters and values set without the usual events. */
package kd.tmc.fbp.common.helper;

import java.util.function.Function;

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
}
