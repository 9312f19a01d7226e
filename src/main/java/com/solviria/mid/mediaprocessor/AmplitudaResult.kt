/*
 * Turns the raw amplitudes into 0–100 bar heights by converting each one to decibels, mapping it
 * linearly from minDb to 0 dB, and applying a 1.5 power curve.
 */
package com.solviria.mid.mediaprocessor

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow

data class AmplitudaResult(
    private val rawAmplitudes: IntArray,
    private val durationMillis: Long,
    private val sourcePath: String,
    private val samplesPerSecond: Int
) {
    /**
     * Конвертирует сырые амплитуды FFmpeg в проценты для отрисовки
     */
    fun toPercentages(minDb: Float): IntArray {
        return rawAmplitudes.map { rawAmplitude ->
            val linearAmplitude = rawAmplitude / 32768f
            val db = 20f * log10(max(linearAmplitude.toDouble(), 0.001)).toFloat()
            // With minDb = -60, a raw value of 3277 gives about -20 dB, which normalizes to 0.667;
            // 0.667^1.5 is 0.544, so the bar is 54.
            val normalizedDb = (db - minDb) / (0 - minDb)
            val clampedDb = normalizedDb.coerceIn(0f, 1f)
            ((clampedDb.toDouble().pow(1.5)).toFloat() * 100).toInt()
        }.toIntArray()
    }
}
