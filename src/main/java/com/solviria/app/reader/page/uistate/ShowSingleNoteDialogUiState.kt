/*
 * Holds the single-note dialog state; highlight is null unless one is passed.
 */
package com.solviria.app.reader.page.uistate

import app.reader.highlight.Highlight

data class ShowSingleNoteDialogUiState(
    val show: Boolean,
    val highlight: Highlight? = null
)
