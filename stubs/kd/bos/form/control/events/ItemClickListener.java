/* Stand-in for the platform's toolbar listener: told before an item click (which it may cancel) and of the click. */
package kd.bos.form.control.events;

public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
