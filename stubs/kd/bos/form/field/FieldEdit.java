/* Stand-in for the platform's field editor; a must-input change is shown to the user. */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {
    public FieldEdit(String key) {
        super(key);
    }

    public void setMustInput(boolean mustInput) {
        FormView.show("mustinput: " + getKey() + " " + mustInput);
    }
}
