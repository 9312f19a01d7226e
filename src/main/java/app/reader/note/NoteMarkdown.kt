/*
 * Turns notes and underlines into Markdown blocks, each with a front-matter style header, for
 * copying one item or exporting a list. In a list export, notes come before underlines and chapter
 * rows are dropped; toMarkdown returns empty text for a chapter row.
 */
package app.reader.note

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Blocks are separated by a blank line; an empty list gives an empty string.
 */
fun List<BaseNoteItem>.exportNotesMarkdown(): String {
    return splitByType(this).joinToString(separator = "\n\n") { it.toMarkdown() }
}

fun BaseNoteItem.toMarkdown(): String {
    return when (this) {
        is NoteUiState -> buildMarkdownEntry(
            timestamp = updatedAt,
            bookTitle = bookTitle,
            chapter = chapter,
            quote = quote,
            noteText = noteText
        )
        is UnderlineUiState -> buildMarkdownEntry(
            timestamp = updatedAt,
            bookTitle = bookTitle,
            chapter = chapter,
            quote = quote,
            noteText = null
        )
        else -> ""
    }
}

private fun buildMarkdownEntry(
    timestamp: Long,
    bookTitle: String,
    chapter: String,
    quote: String,
    noteText: String?
): String {
    val metadata = mutableListOf<String>()

    // A zero or negative time, the default for rows without one, leaves out the time line. The
    // time is written in the device's default zone with no offset.
    if (timestamp > 0L) {
        metadata.add("time: ${SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(Date(timestamp))}")
    }

    // A blank book title or chapter is skipped, and runs of whitespace collapse, so "  My \n Book
    // " becomes "My Book".
    normalizeWhitespace(bookTitle).takeIf { it.isNotBlank() }?.let {
        metadata.add("book: $it")
    }

    normalizeWhitespace(chapter).takeIf { it.isNotBlank() }?.let {
        metadata.add("chapter: $it")
    }

    return buildString {
        appendLine("---")
        metadata.forEach { appendLine(it) }
        appendLine("---")
        appendLine()
        // Only the quote's ends are trimmed, so in a multi-line quote only the first line carries
        // the > marker.
        appendLine("> ${quote.trim()}")
        // Underlines pass null and blank notes are dropped, so in both cases the block holds only
        // the quote.
        noteText?.trim()?.takeIf { it.isNotBlank() }?.let {
            appendLine()
            appendLine("Note:")
            appendLine(it)
        }
        appendLine()
        append("---")
    }
}

private fun normalizeWhitespace(input: String): String {
    return input.trim().replace("\\s+".toRegex(), " ")
}

private fun splitByType(items: List<BaseNoteItem>): List<BaseNoteItem> {
    val notes = items.filterIsInstance<NoteUiState>()
    val underlines = items.filterIsInstance<UnderlineUiState>()

    // Notes come first, followed by underlines.
    return notes + underlines
}
