/* Stand-in for the platform's list show parameter: a list form, such as a picker, the entity it lists and its filter. */
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class ListShowParameter extends FormShowParameter {
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();
    private String billFormId;
    private boolean multiSelect = true;

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    /** What a shown list lists, for the view's record: " list=ENTITY filter=…" (parts that are set). */
    public String describe() {
        List<QFilter> filters = new ArrayList<>(listFilterParameter.getQFilters());
        if (listFilterParameter.getFilter() != null) {
            filters.add(listFilterParameter.getFilter());
        }
        return (billFormId == null ? "" : " list=" + billFormId)
                + (filters.isEmpty() ? "" : " filter=" + filters.stream().map(String::valueOf).collect(Collectors.joining(" and ")));
    }
}
