/*
 * Holds whether the TTS remaining time is shown and how many milliseconds remain, and turns that
 * remainder into a localized time-left string.
 */
package app.ui.state

import android.content.Context
import com.solviria.app.core.extensions.toMinutesAndSeconds
import com.solviria.app.resource.R

/**
 * TTS 时长显示状态
 *
 * @param show 是否显示时长信息
 * @param remainingMillis 剩余时长（毫秒）
 */
data class HomeTtsDurationUiState(
    val show: Boolean = false,
    val remainingMillis: Long = 0L,
) {
    /**
     * 格式化剩余时长为用户可读文案
     * @param context 上下文，用于获取字符串资源
     * @return 格式化后的时长文本
     */
    fun formatRemainingText(context: Context): String {
        // Zero or negative remainders show "0" minutes.
        if (remainingMillis <= 0L) {
            return context.getString(R.string.str_left_some_minutes, "0")
        }

        // The first value of the pair is used as hours and the second as minutes.
        val (totalHours, totalMinutes) = remainingMillis.toMinutesAndSeconds()
        val finalHours = totalHours
        // Below one hour, minutes are raised to at least 1; for example, a pair of (0, 0) is shown
        // as 1 minute.
        val finalMinutes = if (totalHours <= 0L) {
            totalMinutes.coerceAtLeast(1L)
        } else {
            totalMinutes
        }

        // A positive hour count selects the hours-and-minutes string.
        return if (finalHours > 0L) {
            context.getString(
                R.string.str_left_some_hours_minutes,
                finalHours.toString(),
                finalMinutes.toString()
            )
        } else {
            context.getString(R.string.str_left_some_minutes, finalMinutes.toString())
        }
    }
}
