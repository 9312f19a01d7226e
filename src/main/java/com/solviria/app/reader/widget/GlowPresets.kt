/*
 * Converts a glow intensity into blur and opacity values for an inner and an outer glow layer,
 * after clamping it to 0–100 and rounding it to the nearest 5 (37 becomes 35, 38 becomes 40).
 */
package com.solviria.app.reader.widget

import kotlin.math.roundToInt

internal fun roundIntensity(intensity: Int): Int = intensity.coerceIn(0, 100).div(5f).roundToInt() * 5

internal fun createGlowParameters(intensity: Int): TtsGlowParameters {
    val normalized = roundIntensity(intensity)
    // Any intensity that rounds to 0, such as 2, turns both layers fully off instead of using the
    // formula's base values.
    if (normalized == 0) {
        return TtsGlowParameters(
            inner = TtsGlowLayer(
                blur = 0f,
                opacity = 0f
            ),
            outer = TtsGlowLayer(
                blur = 0f,
                opacity = 0f
            )
        )
    }

    val progress = normalized.toFloat()
    // Both layers grow linearly with the rounded value; at 100 the inner layer gets blur 16 and
    // opacity 0.58, and the outer layer gets blur 88 and opacity 0.24.
    return TtsGlowParameters(
        inner = TtsGlowLayer(
            blur = 4f + 0.12f * progress,
            opacity = 0.18f + 0.004f * progress,
        ),
        outer = TtsGlowLayer(
            blur = 18f + 0.7f * progress,
            opacity = 0.08f + 0.0016f * progress,
        )
    )
}
