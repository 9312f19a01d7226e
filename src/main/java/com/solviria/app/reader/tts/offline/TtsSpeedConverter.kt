/*
 * Passes UI speeds up to 1 through unchanged and compresses faster ones, so UI 3 becomes 1.8. The
 * output stays within 0.5..1.8.
 */
package com.solviria.app.reader.tts.offline

internal object TtsSpeedConverter {
    fun toPlayerSpeed(uiSpeed: Float): Float {
        val mapped = if (uiSpeed <= 1f) {
            0.5f + (uiSpeed - 0.5f) / 0.5f * 0.5f
        } else {
            1f + (uiSpeed - 1f) / 2f * 0.79999995f
        }
        return mapped.coerceIn(0.5f, 1.8f)
    }
}
