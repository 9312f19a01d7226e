/*
 * Holds the timer menu state, with helpers for a default instance and for formatting milliseconds
 * as MM:SS.
 */
package com.solviria.app.reader.page.uistate

data class TimerUiState(
    val isMenuExpanded: Boolean,
    val isTimerRunning: Boolean = false,
    val remainingTime: String = "00:00",
    val totalMinutes: Int = 0
) {
    companion object {
        fun createDefault() = TimerUiState(
            isMenuExpanded = false,
            isTimerRunning = false,
            remainingTime = "00:00",
            totalMinutes = 0
        )

        fun formatRemainingTime(timeMillis: Long): String {
            if (timeMillis <= 0) return "00:00"

            // Zero or negative input gives 00:00. For example, 125000 ms gives 125 s, which is 2
            // min 5 s, or "02:05". Minutes are not capped, so 3600000 ms gives "60:00".
            val totalSeconds = timeMillis / 1000
            val minutes = totalSeconds / 60
            val seconds = totalSeconds % 60
            return String.format("%02d:%02d", minutes, seconds)
        }
    }
}
