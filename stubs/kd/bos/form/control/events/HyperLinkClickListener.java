/* Stand-in for the platform's listener told of a hyperlink click on a control. */
package kd.bos.form.control.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
