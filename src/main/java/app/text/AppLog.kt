/*
 * Sends the app's log messages to one java.util.logging Logger, which is looked up by a fixed name
 * the first time any helper runs. Each helper maps to one Level: verbose to FINER, debug to FINE,
 * i, info and logInfo to INFO, warn to WARNING and error to SEVERE. The nested sink object
 * forwards to the same helpers, so both entry points write to the same logger.
 */
package app.text

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.logging.Level
import java.util.logging.Logger

@SuppressLint("SimpleDateFormat")
object AppLog {

    private val dateFormat by lazy { createDateFormat() }
    val logger: Logger by lazy { createLogger() }

    @JvmStatic
    @Suppress("SameParameterValue")
    fun logInfo(tag: String, msg: String) {
        // The tag and message are joined with one space into a single INFO record, e.g. tag "Net"
        // and msg "ok" give "Net ok".
        logger.log(Level.INFO, "$tag $msg")
    }

    @JvmStatic
    fun i(msg: String) = logger.log(Level.INFO, msg)

    @JvmStatic
    fun verbose(msg: String) = logger.log(Level.FINER, msg)

    @JvmStatic
    fun debug(msg: String) = logger.log(Level.FINE, msg)

    @JvmStatic
    fun info(msg: String) = logger.log(Level.INFO, msg)

    @JvmStatic
    fun warn(msg: String, throwable: Throwable? = null) = logger.log(Level.WARNING, msg, throwable)

    @JvmStatic
    fun error(msg: String, throwable: Throwable? = null) = logger.log(Level.SEVERE, msg, throwable)

    /** The same log, for callers that give the throwable first. */
    object sink {
        fun debug(msg: String) = AppLog.debug(msg)
        fun info(msg: String) = AppLog.info(msg)
        fun warn(msg: String) = AppLog.warn(msg)
        // Of the sink forwarders, only this one can pass a throwable; sink.warn always logs
        // without one.
        fun error(throwable: Throwable, msg: String) = AppLog.error(msg, throwable)
    }

    private fun createDateFormat(): SimpleDateFormat {
        val datePattern = "yy-MM-dd HH:mm:ss.SSS"
        return SimpleDateFormat(datePattern)
    }

    private fun createLogger(): Logger {
        return Logger.getLogger("Legado")
    }
}
