/* Stand-in for the platform's toolbar: the listeners told of a click on one of its items. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    @Override
    public void clearListeners() {
        super.clearListeners();
        itemClickListeners.clear();
    }

    /** What the platform does when the user clicks an item: beforeItemClick may cancel the click. */
    public void itemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        itemClickListeners.forEach(listener -> listener.beforeItemClick(before));
        if (!before.isCancel()) {
            ItemClickEvent evt = new ItemClickEvent(this, itemKey);
            itemClickListeners.forEach(listener -> listener.itemClick(evt));
        }
    }
}
