/*
 * Holds the message and visibility flag for the AI layout progress bar.
 */
package com.solviria.app.reader.page.uistate

data class AiLayoutProcessBarUiState(
    val message: String,
    val isVisible: Boolean
)
