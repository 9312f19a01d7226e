/*
 * Static logging front end that sends each message to two independent outputs. One is an optional
 * LogSink installed with setSink; the other is Android's Log, used only after setEnabled(true).
 * Both start off, so nothing is output until one of them is set. The plain methods use the fixed
 * TAG for both outputs. The Tagged variants give the caller's tag to the sink but print to Log
 * under TAG, with the tag as a prefix.
 */
package tts;

import android.util.Log;

public class TtsLog {
    final static String TAG = "HxTts";
    private static boolean enabled = false;
    private static LogSink sink = null;

    /**
     * 打印error信息
     */
    public static void error(String log) {
        if (sink != null) {
            sink.error(TAG, log);
        }
        if (enabled) {
            Log.e(TAG, log);
        }
    }

    public static void errorTagged(String log, String tag) {
        if (sink != null) {
            sink.error(tag, log);
        }
        if (enabled) {
            // For example, tag "Player" and log "stop" print "Player -> stop" under TAG.
            Log.e(TAG, tag + " -> " + log);
        }
    }

    /**
     * 打印异常信息
     */
    public static void errorWithThrowable(String log, Throwable tr) {
        // Uses TAG as the mark, so the message and its stack trace go to both outputs under TAG.
        errorWithStack(log, tr, TAG);
    }

    /**
     * Unlike the Tagged methods, this uses mark directly as the Android Log tag. When tr is not
     * null, its stack trace is appended after a newline, so the sink and Log receive the same
     * text.
     */
    public static void errorWithStack(String log, Throwable tr, String mark) {
        if (tr != null) {
            log = log + "\n" + Log.getStackTraceString(tr);
        }

        if (sink != null) {
            sink.error(mark, log);
        }
        if (enabled) {
            Log.e(mark, log);
        }
    }

    /**
     * 打印warn
     */
    public static void warn(String log) {
        if (sink != null) {
            sink.warn(TAG, log);
        }

        if (enabled) {
            Log.w(TAG, log);
        }
    }

    public static void warnTagged(String log, String tag) {
        if (sink != null) {
            sink.warn(tag, log);
        }

        if (enabled) {
            Log.w(TAG, tag + " -> " + log);
        }
    }

    /**
     * 打印info
     */
    public static void info(String log) {
        if (sink != null) {
            sink.info(TAG, log);
        }

        if (enabled) {
            Log.i(TAG, log);
        }
    }

    /**
     * 打印info
     */
    public static void infoTagged(String log, String tag) {
        if (sink != null) {
            sink.info(tag, log);
        }

        if (enabled) {
            Log.i(TAG, tag + " -> " + log);
        }
    }

    /**
     * 打印调试log
     */
    public static void debug(String log) {
        if (sink != null) {
            sink.debug(TAG, log);
        }

        if (enabled) {
            Log.d(TAG, log);
        }
    }

    public static void debugTagged(String log, String tag) {
        if (sink != null) {
            sink.debug(tag, log);
        }

        if (enabled) {
            Log.d(TAG, tag + " -> " + log);
        }
    }

    /**
     * 打印verbose log
     */
    public static void verbose(String log) {
        if (sink != null) {
            sink.verbose(TAG, log);
        }

        if (enabled) {
            Log.v(TAG, log);
        }
    }

    public static void verboseTagged(String log, String tag) {
        if (sink != null) {
            sink.verbose(tag, log);
        }

        if (enabled) {
            Log.v(TAG, tag + " -> " + log);
        }
    }

    /**
     * 设置启用日志
     */
    public static void setEnabled(boolean e) {
        enabled = e;
    }

    /**
     * 设置日志接收器
     */
    public static void setSink(LogSink sink) {
        // Passing null removes the sink; Android Log output still depends only on enabled.
        TtsLog.sink = sink;
    }
}
