/*
 * Logging contract keyed by LogTag: a loggability check plus two ways to log.
 */
package logging

import logtag.LogTag

interface Logger2 {
    fun isLoggable(tag: LogTag): Boolean
    fun log(tag: LogTag, message: String, vararg args: Any?)
    fun logMessage(tag: LogTag, message: String)
}
