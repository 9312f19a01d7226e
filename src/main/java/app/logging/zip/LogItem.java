/*
 * Base for log entries applied to a logger; toString returns the message content.
 */
package app.logging.zip;

import app.logging.export.CallbackSource;

public abstract class LogItem {

    public abstract void applyLogger(CallbackSource logger);

    public abstract String getLogMessageContent();

    @Override
    public String toString() {
        return getLogMessageContent();
    }
}
