/* Stand-in for the platform's label: the text it shows (the host's show prints it). */
package kd.bos.form.control;

public class Label extends Control {
    private String text = "";

    public Label(String key) {
        super(key);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
