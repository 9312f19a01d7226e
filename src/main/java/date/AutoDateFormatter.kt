package date

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Note and underline times: a time today shows as "HH:mm", one earlier this year as
 * "MM-dd HH:mm", an older one as "yyyy-MM-dd". Epoch milliseconds, device time zone.
 */
object AutoDateFormatter {

    fun format(timeMillis: Long, now: Long = System.currentTimeMillis()): String {
        val time = Calendar.getInstance().apply { timeInMillis = timeMillis }
        val current = Calendar.getInstance().apply { timeInMillis = now }
        val sameYear = time.get(Calendar.YEAR) == current.get(Calendar.YEAR)
        val pattern = when {
            sameYear && time.get(Calendar.DAY_OF_YEAR) == current.get(Calendar.DAY_OF_YEAR) -> "HH:mm"
            sameYear -> "MM-dd HH:mm"
            else -> "yyyy-MM-dd"
        }
        return SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timeMillis))
    }
}
