package ui.magnifier

import units.dp

/**
 * Configuration for the magnifier.
 */
data class MagnifierConfig(
    val size: Int = 100.dp,
    val cornerRadius: Float = 50.dp.toFloat(),
    val elevation: Float = 8f,
    val offsetX: Int = -100,
    val offsetY: Int = -250,
    val scaleMultiplier: Float = 1.1f
)
