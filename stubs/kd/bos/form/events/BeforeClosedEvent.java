/* Stand-in for the platform's event before a form closes; a plugin may cancel the close. */
package kd.bos.form.events;

public class BeforeClosedEvent extends CancelEventArgs {
    private boolean checkDataChange = true;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public void setCheckDataChange(boolean checkDataChange) {
        this.checkDataChange = checkDataChange;
    }
}
