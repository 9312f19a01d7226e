/*
 * Splits milliseconds into clock parts, dropping leftover milliseconds: 7265000 gives 02:01:05 or
 * the pair (2, 1); hours do not wrap at 24.
 */
package com.solviria.app.core.extensions

/**
 * 毫秒 → 时:分:秒 文案
 * 例如：02:01:05
 */
fun Long.formatDuration(): String {
    val totalSeconds = this / 1000

    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60

    return String.format("%02d:%02d:%02d", hours, minutes, seconds)
}

/**
 * 毫秒 → (小时, 分钟)
 * 用于 UI 拆分展示
 */
fun Long.toMinutesAndSeconds(): Pair<Long, Long> {
    val totalMinutes = (this / 1000) / 60
    val hours = totalMinutes / 60
    val minutes = totalMinutes % 60
    return hours to minutes
}
