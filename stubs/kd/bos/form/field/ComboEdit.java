/* Stand-in for the platform's combo field editor; the items a plugin offers are shown to the user. */
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.mvc.form.FormView;

public class ComboEdit extends FieldEdit {
    private final DynamicProperty property;

    public ComboEdit(String key, DynamicProperty property) {
        super(key);
        this.property = property;
    }

    /** The combo field; a ComboProp when its metadata lists the items. */
    public DynamicProperty getProperty() {
        return property;
    }

    public void setComboItems(List<ComboItem> items) {
        FormView.show("combo: " + getKey() + " " + items.stream().map(ComboItem::getValue).collect(Collectors.joining(",")));
    }
}
