/*
 * Holds the translation button state, which is hidden and disabled by default with uploadProgress
 * null.
 */
package com.solviria.app.reader.page.uistate

data class TranslationButtonUiState(
    val visible: Boolean = false,
    val enabled: Boolean = false,
    val uploadProgress: Int? = null
)
