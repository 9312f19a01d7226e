/*
 * Holds the title and hint text specs for a voice title view.
 */
package bririvo

import app.image.source.TextSpec

data class VoiceTitleUiState(
    val title: TextSpec,
    val hint: TextSpec
)
