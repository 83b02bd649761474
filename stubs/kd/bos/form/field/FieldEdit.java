/*
 * Stand-in for the platform's field editor; a must-input change is shown to the user (a new request
 * that sets it to what it already is shows nothing new).
 */
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FieldEdit extends Control {
    private Boolean mustInput;

    public FieldEdit(String key) {
        super(key);
    }

    public void setMustInput(boolean mustInput) {
        if (FormView.showsState(this.mustInput, mustInput)) {
            FormView.show("mustinput: " + getKey() + " " + mustInput);
        }
        this.mustInput = mustInput;
    }
}
