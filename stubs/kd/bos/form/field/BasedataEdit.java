/* Stand-in for the platform's base data field editor, whose picker lists rows of the referenced entity. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.Tips;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends FieldEdit {
    private final String refEntity;
    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, String refEntity) {
        super(key);
        this.refEntity = refEntity;
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        listeners.clear();
    }

    /** A tip shown next to the field. */
    public void addTips(Tips tips) {
        FormView.show("tips: " + getKey() + " " + tips.getContent());
    }

    /** What the platform does when the user opens the picker: the listeners set its filter, or cancel it (null). */
    public ListShowParameter openF7() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(refEntity);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, new DynamicProperty(getKey(), "basedata:" + refEntity, null), parameter);
        listeners.forEach(listener -> listener.beforeF7Select(evt));
        return evt.isCancel() ? null : parameter;
    }
}
