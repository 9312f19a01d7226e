/*
 * Pairs the inner and outer glow layers that createGlowParameters derives from a single intensity.
 */
package com.solviria.app.reader.widget

internal data class TtsGlowParameters(
    val inner: TtsGlowLayer,
    val outer: TtsGlowLayer,
)
