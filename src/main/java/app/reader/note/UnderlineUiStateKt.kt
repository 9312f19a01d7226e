/*
 * Maps a Highlight to a NoteUiState, turning a null note into an empty string and formatting
 * updatedAt with AutoDateFormatter.
 */
package app.reader.note

import app.reader.highlight.Highlight
import date.AutoDateFormatter

fun Highlight.toNoteUiState(
    bookTitle: String,
    onClickDeleteAction: () -> Unit,
    onClickItemAction: () -> Unit,
): NoteUiState {
    return NoteUiState(
        note ?: "",
        originalText,
        AutoDateFormatter.format(updatedAt),
        updatedAt,
        bookTitle,
        chapter,
        { onClickDeleteAction() },
        { onClickItemAction() },
    )
}
