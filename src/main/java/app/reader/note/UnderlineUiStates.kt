/*
 * Builds an underline row from a highlight, copying its text, chapter and update time and
 * formatting that time for display. The given callbacks are wrapped in new lambdas, and the raw
 * updatedAt is kept for the Markdown export.
 */
package app.reader.note

import date.AutoDateFormatter
import app.reader.highlight.Highlight

fun Highlight.toUnderlineUiState(
    bookTitle: String,
    onClickDeleteAction: () -> Unit,
    onClickItemAction: () -> Unit
): UnderlineUiState {
    return UnderlineUiState(
        quote = this.originalText,
        updateTimeFormat = AutoDateFormatter.format(this.updatedAt),
        updatedAt = this.updatedAt,
        bookTitle = bookTitle,
        chapter = this.chapter,
        onClickDeleteAction = { onClickDeleteAction.invoke() },
        onClickItemAction = { onClickItemAction.invoke() }
    )
}
