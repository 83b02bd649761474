/* Stand-in for the platform's combo field editor; the items a plugin offers are shown to the user. */
package kd.bos.form.field;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.mvc.form.FormView;

public class ComboEdit extends FieldEdit {
    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> items) {
        FormView.show("combo: " + getKey() + " " + items.stream().map(ComboItem::getValue).collect(Collectors.joining(",")));
    }
}
