/* Stand-in for the platform's click listener: told before a click (which it may cancel) and of the click. */
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    default void beforeClick(BeforeClickEvent evt) {
    }

    void click(EventObject evt);
}
