/*
 * Fills "{}" placeholders with the arguments in order and writes the result to Logcat at debug
 * level. get() and getInstance() return the same single instance.
 */
package logcore;

import android.util.Log;

/** Debug log of the log-upload SDK itself; messages use "{}" placeholders filled in order. */
public final class InternalLogger {

    private static final InternalLogger INSTANCE = new InternalLogger();

    private InternalLogger() {
    }

    public static InternalLogger get() {
        return INSTANCE;
    }

    public static InternalLogger getInstance() {
        return INSTANCE;
    }

    public void d(String tag, String format, Object... args) {
        Log.d(tag, format(format, args));
    }

    static String format(String format, Object... args) {
        if (format == null || args == null || args.length == 0) {
            return format;
        }
        StringBuilder out = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        int at;
        // The loop stops when either the arguments or the placeholders run out. For example,
        // format("a {} b {}", 1) gives "a 1 b {}", and surplus arguments are dropped.
        while (argIndex < args.length && (at = format.indexOf("{}", from)) >= 0) {
            out.append(format, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        return out.append(format.substring(from)).toString();
    }
}
