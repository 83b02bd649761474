/* Stand-in for the platform's form control: a key, and the listeners told of a click on it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private final String key;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A new request starts with no listeners: the plugins register theirs again. */
    public void clearListeners() {
        clickListeners.clear();
    }

    /** What the platform does when the user clicks the control: beforeClick may cancel the click. */
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        clickListeners.forEach(listener -> listener.beforeClick(before));
        if (!before.isCancel()) {
            EventObject evt = new EventObject(this);
            clickListeners.forEach(listener -> listener.click(evt));
        }
    }
}
