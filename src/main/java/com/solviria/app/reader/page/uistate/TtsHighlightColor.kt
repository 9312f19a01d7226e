/*
 * Lists the preset highlight colours, plus AUTO, that TtsDisplaySettingsUiState.highlightColor can
 * hold.
 */
package com.solviria.app.reader.page.uistate

import kotlinx.serialization.Serializable

@Serializable
enum class TtsHighlightColor {
    BRAND_BLUE,
    AMBER_ORANGE,
    TWILIGHT_PURPLE,
    EMERALD_GREEN,
    CORAL_RED,
    AUTO,
}
