/* Stand-in for the platform's log. */
package kd.bos.logging;

public interface Log {
    void info(String message);

    /** Logs the message with each {} replaced by the next argument. */
    default void info(String format, Object... args) {
        String message = format;
        for (Object arg : args) {
            message = message.replaceFirst("\\{\\}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
        }
        info(message);
    }

    void warn(String message);

    void error(String message, Throwable e);
}
