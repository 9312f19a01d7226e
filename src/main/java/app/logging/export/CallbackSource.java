/*
 * Exposes a LogCacheFactory through a single getter that implementers supply.
 */
package app.logging.export;

import app.logging.zip.LogCacheFactory;

public interface CallbackSource {
    LogCacheFactory getCallback();
}
