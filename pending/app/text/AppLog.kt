package app.text

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.logging.Level
import java.util.logging.Logger

@SuppressLint("SimpleDateFormat")
object AppLog {

    /**
     * Lazy so the format and logger are only built on first use.
     */
    private val dateFormat by lazy { createDateFormat() }
    val logger: Logger by lazy { createLogger() }

    @JvmStatic
    @Suppress("SameParameterValue")
    fun logInfo(tag: String, msg: String) {
        // The tag and message are joined with a single space into one INFO entry.
        logger.log(Level.INFO, "$tag $msg")
    }

    private fun createDateFormat(): SimpleDateFormat {
        val datePattern = "yy-MM-dd HH:mm:ss.SSS"
        return SimpleDateFormat(datePattern)
    }

    private fun createLogger(): Logger {
        return Logger.getLogger("Legado")
    }
}
