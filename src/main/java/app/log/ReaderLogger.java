/*
 * Installing a sink once through setSink redirects every call made through these static methods,
 * for example into a LogHandler file log.
 */
package app.log;

/**
 * Static facade over one TaggedLogger tagged "Reader", so every tag is sent as "Reader:<tag>".
 */
public class ReaderLogger {

    private static final TaggedLogger logger = new TaggedLogger("Reader");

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

    /**
     * Returns whatever sink is installed, which is the default Android Log sink until setSink is
     * called.
     */
    public static TaggedLogger.LogSink getSink() {
        return logger.sink;
    }

    public static void info(String tag, String msg) {
        logger.info(tag, msg);
    }

    public static void info(String tag, String msg, Throwable tr) {
        logger.info(tag, msg, tr);
    }

    /**
     * Passing null restores the default sink that writes straight to Android Log.
     */
    public static void setSink(TaggedLogger.LogSink sink) {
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
