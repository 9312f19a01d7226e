/*
 * Turns a domain Note into a list-row UI state. One form is a note row carrying the note text and
 * quote, the other an underline row carrying only the quoted text. Both format the update time and
 * replace a missing chapter with an empty string.
 */
package com.solviria.app.page.note

import com.solviria.app.data.model.domain.note.Note
import app.reader.note.NoteUiState
import app.reader.note.UnderlineUiState
import date.AutoDateFormatter

/**
 * 笔记项UI状态映射扩展函数
 */
fun Note.toNoteItemState(
    bookTitle: String,
    onClickDeleteAction: () -> Unit,
    onClickItemAction: () -> Unit
): NoteUiState {
    // A null note becomes an empty string. Each callback is wrapped in a new lambda that calls the
    // caller's function, so every row owns its delete and click actions.
    return NoteUiState(
        noteText = note ?: "",
        quote = originalText,
        updateTimeFormat = AutoDateFormatter.format(updatedAt),
        updatedAt = updatedAt,
        bookTitle = bookTitle,
        chapter = chapter ?: "",
        onClickDeleteAction = {
            onClickDeleteAction.invoke()
        },
        onClickItemAction = {
            onClickItemAction.invoke()
        }
    )
}

/**
 * 笔记项UI状态映射扩展函数
 */
fun Note.toOutNoteItemState(
    bookTitle: String,
    onClickDeleteAction: () -> Unit,
    onClickItemAction: () -> Unit
): UnderlineUiState {
    // The quoted text is passed as the first positional argument, and this state has no field for
    // the note text.
    return UnderlineUiState(
        originalText,
        updateTimeFormat = AutoDateFormatter.format(updatedAt),
        updatedAt = updatedAt,
        bookTitle = bookTitle,
        chapter = chapter ?: "",
        onClickDeleteAction = {
            onClickDeleteAction.invoke()
        },
        onClickItemAction = {
            onClickItemAction.invoke()
        }
    )
}
