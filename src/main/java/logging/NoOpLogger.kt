/*
 * Logger2 that drops everything: isLoggable always returns false and both log methods are empty.
 */
package logging

import logtag.LogTag

internal object NoOpLogger : Logger2 {
    override fun isLoggable(tag: LogTag): Boolean {
        return false
    }
    override fun log(tag: LogTag, message: String, vararg args: Any?) {}

    override fun logMessage(tag: LogTag, message: String) {}
}
