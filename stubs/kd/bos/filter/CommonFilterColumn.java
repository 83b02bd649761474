/* Stand-in for the platform's common (quick) filter column: a field whose values the user picks from combo items. */
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

public class CommonFilterColumn extends FilterColumn {
    private final FilterContext context;
    private List<ComboItem> comboItems = new ArrayList<>();

    public CommonFilterColumn(String fieldName, FilterContext context) {
        super(fieldName);
        this.context = context;
    }

    public FilterContext getContext() {
        return context;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setDefaultValue(String value) {
        getDefaultValues().clear();
        getDefaultValues().add(value);
    }
}
