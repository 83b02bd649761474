/* Stand-in for the platform's message box answer. */
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
