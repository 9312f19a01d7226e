package app.log;

/**
 * Static facade over one Logger2 tagged "Reader", so every tag is sent as "Reader:<tag>".
 */
public class ReaderLogger {

    private static final Logger2 logger = new Logger2("Reader");

    public static void debug(String tag, String msg) {
        logger.debug(tag, msg);
    }

    public static void debug(String tag, String msg, Throwable tr) {
        logger.debug(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        logger.error(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        logger.error(tag, msg, tr);
    }

    public static Logger2.LogSink getSink() {
        return logger.sink;
    }

    public static void info(String tag, String msg) {
        logger.info(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        logger.info(tag, msg, tr);
    }

    /**
     * Replaces the sink for every caller of this facade; passing null reverts to logcat output.
     */
    public static void setSink(Logger2.LogSink sink) {
        logger.setSink(sink);
    }

    public static void verbose(String tag, String msg) {
        logger.verbose(tag, msg);
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        logger.verbose(tag, msg, tr);
    }

    public static void warn(String tag, String msg) {
        logger.warn(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        logger.warn(tag, msg, tr);
    }

}
