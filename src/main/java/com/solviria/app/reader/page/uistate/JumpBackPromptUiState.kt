/*
 * Holds the jump-back prompt's visibility, which is hidden by default.
 */
package com.solviria.app.reader.page.uistate

data class JumpBackPromptUiState(
    val isVisible: Boolean = false
)
