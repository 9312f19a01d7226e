package utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/** The monitor logs' time stamps: "yyyy-MM-dd HH:mm:ss.SSS" in the device's time zone. */
object TimeUtil {
    private const val PATTERN = "yyyy-MM-dd HH:mm:ss.SSS"

    fun format(timeMillis: Long): String = SimpleDateFormat(PATTERN, Locale.US).format(timeMillis)

    /** 0 for text that is not such a time stamp. */
    fun parse(text: String?): Long = try {
        text?.let { SimpleDateFormat(PATTERN, Locale.US).parse(it)?.time } ?: 0L
    } catch (e: ParseException) {
        0L
    }
}
