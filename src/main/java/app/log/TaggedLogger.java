/*
 * Prefixes each tag with a fixed logger tag and forwards the call to a pluggable LogSink, picking
 * the sink method by level. Until setSink installs another sink, DEFAULT_SINK writes directly to
 * Android Log, passing the throwable along when one is given. The overloads with and without a
 * throwable all converge on the private log method.
 */
package app.log;

import android.text.TextUtils;
import android.util.Log;

import com.solviria.app.core.utils.log.LogLevel;

public class TaggedLogger {

    private final String tag;
    /**
     * Package-private so ReaderLogger.getSink can read it; it doesn't become null, because setSink
     * swaps null for a fresh DEFAULT_SINK.
     */
    LogSink sink = new DEFAULT_SINK();


    public TaggedLogger(String tag) {
        this.tag = tag;
    }


    /**
     * The parameter tag shadows the field: with field "Reader" and argument "Net", the sink
     * receives "Reader:Net"; an empty or null field leaves the argument unchanged, and a null
     * argument becomes "Reader:null".
     */
    private void log(LogLevel level, String tag, String msg, Throwable tr) {
        if (!TextUtils.isEmpty(this.tag)) {
            tag = this.tag + ":" + tag;
        }
        switch (level) {
            case VERBOSE:
                sink.verbose(tag, msg, tr);
                break;
            case DEBUG:
                sink.debug(tag, msg, tr);
                break;
            case INFO:
                sink.info(tag, msg, tr);
                break;
            case WARN:
                sink.warn(tag, msg, tr);
                break;
            case ERROR:
                sink.error(tag, msg, tr);
                break;
            // Reached only for a LogLevel constant outside the five handled; the message itself is
            // dropped after this error.
            default:
                Log.e("Logger", "not support logLevel: " + level);
                break;
        }
    }

    public void debug(String tag, String msg) {
        log(LogLevel.DEBUG, tag, msg, null);
    }

    public void error(String tag, String msg) {
        log(LogLevel.ERROR, tag, msg, null);
    }

    public void info(String tag, String msg) {
        log(LogLevel.INFO, tag, msg, null);
    }

    public void verbose(String tag, String msg) {
        log(LogLevel.VERBOSE, tag, msg, null);
    }

    public void warn(String tag, String msg) {
        log(LogLevel.WARN, tag, msg, null);
    }

    public void debug(String tag, String msg, Throwable tr) {
        log(LogLevel.DEBUG, tag, msg, tr);
    }

    public void error(String tag, String msg, Throwable tr) {
        log(LogLevel.ERROR, tag, msg, tr);
    }

    public void info(String tag, String msg, Throwable tr) {
        log(LogLevel.INFO, tag, msg, tr);
    }

    public void setSink(LogSink sink) {
        if (sink == null) {
            this.sink = new DEFAULT_SINK();
        } else {
            this.sink = sink;
        }
    }

    public void verbose(String tag, String msg, Throwable tr) {
        log(LogLevel.VERBOSE, tag, msg, tr);
    }

    public void warn(String tag, String msg, Throwable tr) {
        log(LogLevel.WARN, tag, msg, tr);
    }

    public interface LogSink {
        void warn(String tag, String msg, Throwable tr);

        void info(String tag, String msg, Throwable tr);

        void verbose(String tag, String msg, Throwable tr);

        void debug(String tag, String msg, Throwable tr);

        void error(String tag, String msg, Throwable tr);
    }

    /**
     * Uses the Android Log overloads without a throwable when none is given, so each level maps
     * one-to-one onto Log.w, i, v, d or e.
     */
    public static class DEFAULT_SINK implements LogSink {
        @Override
        public void warn(String tag, String msg, Throwable tr) {
            if (tr == null) {
                Log.w(tag, msg);
            } else {
                Log.w(tag, msg, tr);
            }
        }

        @Override
        public void info(String tag, String msg, Throwable tr) {
            if (tr == null) {
                Log.i(tag, msg);
            } else {
                Log.i(tag, msg, tr);
            }
        }

        @Override
        public void verbose(String tag, String msg, Throwable tr) {
            if (tr == null) {
                Log.v(tag, msg);
            } else {
                Log.v(tag, msg, tr);
            }
        }

        @Override
        public void debug(String tag, String msg, Throwable tr) {
            if (tr == null) {
                Log.d(tag, msg);
            } else {
                Log.d(tag, msg, tr);
            }
        }

        @Override
        public void error(String tag, String msg, Throwable tr) {
            if (tr == null) {
                Log.e(tag, msg);
            } else {
                Log.e(tag, msg, tr);
            }
        }
    }
}
