/*
 * Lists the marker styles that TtsDisplaySettingsUiState.paragraphStyle can hold.
 */
package com.solviria.app.reader.page.uistate

import kotlinx.serialization.Serializable

@Serializable
enum class TtsParagraphStyle {
    BACKGROUND,
    SOLID_UNDERLINE,
    DASHED_UNDERLINE,
}
