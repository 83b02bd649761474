/* Stand-in for the platform's decimal field editor. */
package kd.bos.form.field;

public class DecimalEdit extends FieldEdit {
    public DecimalEdit(String key) {
        super(key);
    }
}
