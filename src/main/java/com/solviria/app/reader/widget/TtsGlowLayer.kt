/*
 * Holds the blur amount and opacity of one glow layer, as computed by createGlowParameters.
 */
package com.solviria.app.reader.widget

internal data class TtsGlowLayer(
    val blur: Float,
    val opacity: Float,
)
