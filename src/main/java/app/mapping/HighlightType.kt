/*
 * Converts between the stored Note and the reader's Highlight. A Note keeps its position only as
 * locatorJson, so the caller of toAnnotation supplies an already parsed CFI and a Locator, and a
 * null chapter becomes an empty string. Going back, the Locator is serialized to JSON, and the
 * status, which Highlight lacks, comes from a parameter.
 */
package app.mapping

import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.model.enums.NoteType
import app.reader.highlight.Highlight
import com.solviria.app.reader.page.note.enums.HighlightStyle
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil

// Entity <-> domain mapping in the application layer.
fun Note.toAnnotation(parsedCfi: CFIUtil.ParsedCfi, locator: Locator): Highlight =
    Highlight(
        id = id,
        noteIdFromServer = noteIdFromServer,
        bookId = bookId,
        completeCfi = completeCfi,
        originalText = originalText,
        chapter = chapter ?: "",
        style = type.toHighlightStyle(),
        synced = synced,
        createdAt = createdAt,
        updatedAt = updatedAt,
        note = note,
        parsedCfi = parsedCfi,
        locator = locator
    )

/**
 * The map is exhaustive with no else branch, so a new NoteType constant fails compilation here
 * until it gets a style.
 */
internal fun NoteType.toHighlightStyle() = when (this) {
    NoteType.UNKNOWN -> HighlightStyle.UNKNOWN
    NoteType.UNDERLINE -> HighlightStyle.UNDERLINE
    NoteType.NOTE -> HighlightStyle.NOTE
}

/**
 * noteStatus defaults to NORMAL. A chapter that toAnnotation turned into an empty string is
 * written back as an empty string, not null.
 */
fun Highlight.toNote(noteStatus: NoteStatus = NoteStatus.NORMAL): Note =
    Note(
        id = id,
        noteIdFromServer = noteIdFromServer,
        bookId = bookId,
        completeCfi = completeCfi,
        originalText = originalText,
        chapter = chapter,
        type = style.toNoteType(),
        note = note,
        status = noteStatus,
        synced = synced,
        createdAt = createdAt,
        updatedAt = updatedAt,
        locatorJson = locator.toJSON().toString()
    )

/**
 * Inverse of toHighlightStyle, one constant to one constant.
 */
internal fun HighlightStyle.toNoteType() = when (this) {
    HighlightStyle.UNKNOWN -> NoteType.UNKNOWN
    HighlightStyle.UNDERLINE -> NoteType.UNDERLINE
    HighlightStyle.NOTE -> NoteType.NOTE
}
