/*
 * Display state for a note row, including its click callback.
 */
package profile.ui

import app.image.source.TextSpec

data class NoteItemUiState(
    val showTotalNoteCount: Boolean,
    val totalNoteCount: TextSpec.FromString,
    val onItemClickAction: () -> Unit,
)
