/* Stand-in for the platform's listener told when a list control sets its filter before loading rows. */
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
