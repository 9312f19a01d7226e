/*
 * Static logging front for the ELK code that sends every message to one shared TaggedLogger tagged
 * Elk. Each method forwards to a differently named logger level: info to debug, debug to info,
 * warn to error, alert to warn.
 */
package elk;

import app.log.TaggedLogger;

public class ElkLog {

    private static final TaggedLogger LOGGER = new TaggedLogger("Elk");


    public static void info(String tag, String message) {
        LOGGER.debug(tag, message);
    }

    public static void warn(String tag, String message) {
        LOGGER.error(tag, message);
    }

    public static void error(String tag, String message, Throwable exception) {
        LOGGER.error(tag, message, exception);
    }

    public static void debug(String tag, String message) {
        LOGGER.info(tag, message);
    }

    /**
     * ElkEventUploader.init passes its params' log handler here.
     */
    public static void setHandler(TaggedLogger.LogSink handler) {
        LOGGER.setSink(handler);
    }

    public static void alert(String tag, String message) {
        LOGGER.warn(tag, message);
    }
}
