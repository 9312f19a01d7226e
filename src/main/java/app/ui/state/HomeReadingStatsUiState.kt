/*
 * Turns the day's reading DTO into the reading stats card state; empty() gives a hidden card with
 * default values.
 */
package app.ui.state

import com.solviria.app.data.model.dto.response.TodayReadingStatDTO
import java.util.Locale

/**
 * 阅读统计卡片显示数据
 */
data class HomeReadingStatsUiState(
    val isVisible: Boolean = false,
    val progress: Float = 0f,
    val readingDurationText: String = "0:00",
    val targetMinutes: Int = 30,
    val isStreakVisible: Boolean = false,
    val streakDays: Int = 0,
) {
    /**
     * 阅读统计卡片工厂
     */
    companion object {

        /**
         * 创建空状态的统计卡片数据对象
         */
        fun empty(): HomeReadingStatsUiState = HomeReadingStatsUiState()

        fun fromDto(dto: TodayReadingStatDTO): HomeReadingStatsUiState {
            // Negative reading time counts as zero, and a target of zero or less falls back to 30
            // minutes.
            val totalMinutes = dto.readingTime.coerceAtLeast(0)
            val hours = totalMinutes / 60
            val minutes = totalMinutes % 60
            val target = dto.targetReadingTime.takeIf { it > 0 } ?: 30
            val streak = dto.reachedDays.coerceAtLeast(0)
            // Progress is the share of the target already read, capped at 1: 15 of 30 gives 0.5,
            // and 45 of 30 gives 1.
            val progress = (totalMinutes.toFloat() / target).coerceIn(0f, 1f)
            // Hours with zero-padded minutes, e.g. 125 minutes gives "2:05".
            val formatted = String.format(Locale.getDefault(), "%d:%02d", hours, minutes)
            return HomeReadingStatsUiState(
                isVisible = true,
                progress = progress,
                readingDurationText = formatted,
                targetMinutes = target,
                isStreakVisible = streak > 0,
                streakDays = streak
            )
        }

    }
}
