/* Stand-in for the platform's event before a value the user typed reaches the model; a plugin may cancel it. */
package kd.bos.form.events;

public class BeforeFieldPostBackEvent extends CancelEventArgs {
    private final String key;
    private final transient Object value;

    public BeforeFieldPostBackEvent(Object source, String key, Object value) {
        super(source);
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public Object getValue() {
        return value;
    }
}
