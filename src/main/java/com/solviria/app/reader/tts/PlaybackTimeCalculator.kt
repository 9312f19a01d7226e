/*
 * Estimates read-aloud played, remaining and total time from a character offset, assuming five
 * characters per second at speed 1.
 */
package com.solviria.app.reader.tts

import androidx.core.math.MathUtils

/**
 * 朗读时间计算器：通过文本偏移量推算已播放时间与剩余时间。
 */
object PlaybackTimeCalculator {

    /**
     * 朗读进度结果。
     *
     * @param playedMillis 已播放毫秒数
     * @param remainingMillis 剩余毫秒数
     * @param totalDurationMillis 总时长毫秒数
     */
    data class Result(
        val playedMillis: Long,
        val remainingMillis: Long,
        val totalDurationMillis: Long,
    )

    /**
     * <p>计算当前进度</p>
     * 
     */
    fun calculate(textLength: Int, charOffset: Int, speed: Double): Result? {
        /**
         * An empty or negative length gives no progress to report.
         */
        if (textLength <= 0) return null
        /**
         * Offsets outside the text are clamped, so offset 120 in 100 characters counts as all
         * played.
         */
        val clampedPlayedChars = MathUtils.clamp(charOffset, 0, textLength)
        val playedMs = toMillis(clampedPlayedChars, speed)
        val remainingMs = toMillis(textLength - clampedPlayedChars, speed)
        val totalMs = toMillis(textLength, speed)
        return Result(
            playedMillis = playedMs,
            remainingMillis = remainingMs,
            totalDurationMillis = totalMs,
        )
    }

    /**
     * <p>转换字符数为毫秒</p>
     *
     * 基础语速按「每秒 5 个字符」的自然聚焦速度计算：
     * 1x 约等于 0.2 秒/字符，2x 约等于 0.1 秒/字符。
     */
    private fun toMillis(charCount: Int, speed: Double): Long {
        val baseSpeed = 5.0
        // The 0.1 floor keeps a zero or negative speed from dividing by zero; at speed 2, 50
        // characters give 50 / 10 = 5000 ms.
        val multiplier = maxOf(baseSpeed * speed, 0.1)
        val durationSeconds = charCount / multiplier
        return (durationSeconds * 1000).toLong()
    }
}
