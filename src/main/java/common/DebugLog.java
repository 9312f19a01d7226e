package common;

import android.util.Log;

/** Log of the speech synthesis SDK: each line names the logging tag and the class that wrote it. */
public final class DebugLog {

    private DebugLog() {
    }

    public static void d(String tag, String className, String message) {
        Log.d(tag, className + ": " + message);
    }

    public static void log(String tag, String className, String message) {
        Log.d(tag, className + ": " + message);
    }

    public static void info(String tag, String className, String message) {
        Log.i(tag, className + ": " + message);
    }

    public static void error(String tag, String className, String message) {
        Log.e(tag, className + ": " + message);
    }
}
