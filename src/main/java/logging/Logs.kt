/*
 * Holds the logger handed out by getLogger; it starts as NoOpLogger.
 */
package logging

object Logs {
    private var logger: Logger2 = NoOpLogger
    @JvmStatic
    internal fun getLogger() = logger
}
