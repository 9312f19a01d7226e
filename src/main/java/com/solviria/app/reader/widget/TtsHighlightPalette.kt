/*
 * Three ARGB highlight colors, named exact, range and glow.
 */
package com.solviria.app.reader.widget

data class TtsHighlightPalette(
    val exact: Int,
    val range: Int,
    val glow: Int
)
