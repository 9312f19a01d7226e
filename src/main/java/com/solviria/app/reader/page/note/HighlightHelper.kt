/*
 * Builds Highlight records for the current book, either from a reader text selection or from
 * explicit fields, and turns an underline into a note. createFromSelection pulls out the selected
 * text and passes everything to createHighlight. createHighlight logs an error and returns null
 * when the book id, the text or the complete CFI is missing. New records start unsynced with an
 * empty server id.
 */
package com.solviria.app.reader.page.note

import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.utils.extensions.getChapterTitle
import app.reader.highlight.Highlight
import app.log.ReaderLogger
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.cfi.CFIUtil
import selection.EnhancedSelectionData

object HighlightHelper {
    fun createFromSelection(
        style: HighlightStyle,
        note: String?,
        selectionData: EnhancedSelectionData,
        publication: Publication,
    ): Highlight? {
        // A null or empty selection text is logged and yields null without reaching
        // createHighlight.
        val highlightText = getSelectedText(selectionData)
        return if (!highlightText.isNullOrEmpty()) {
            return createHighlight(
                style = style,
                note = note,
                highlightText = highlightText,
                completeCfi = selectionData.completeCfi,
                parsedCfi = selectionData.parsedCfi,
                locator = selectionData.locator,
                publication = publication,
            )
        } else {
            ReaderLogger.error("HighlightHelper", "createHighlightBySelection: highlightText is null or empty")
            null
        }
    }

    fun createHighlight(
        style: HighlightStyle,
        note: String?,
        highlightText: String,
        completeCfi: String,
        parsedCfi: CFIUtil.ParsedCfi,
        locator: Locator,
        publication: Publication,
    ): Highlight? {
        // A missing media controller or book repository gives a null book id, which stops
        // creation.
        val bookId = Reader.getMediaController()?.bookRepository?.getBookId()
        if (bookId.isNullOrEmpty()) {
            ReaderLogger.error("HighlightHelper", "createHighlightBySelection: bookId is null or empty")
            return null
        }

        if (highlightText.isEmpty()) {
            ReaderLogger.error("HighlightHelper", "createHighlightBySelection: highlightText is null or empty")
            return null
        }

        if (completeCfi.isEmpty()) {
            ReaderLogger.error("HighlightHelper", "createHighlightBySelection: completeCfi is null or empty")
            return null
        }

        // One timestamp serves as both createdAt and updatedAt.
        val currentTime = System.currentTimeMillis()

        val highlightRepository = Reader.getMediaController()?.highlightRepository
        // The id is generated per style, and without a media controller or repository it falls
        // back to an empty string.
        val id = highlightRepository?.generateId(style) ?: ""

        // 获取章节标题
        val chapterTitle = locator.getChapterTitle(publication)

        return Highlight(
            id = id,
            noteIdFromServer = "",
            bookId = bookId,
            completeCfi = completeCfi,
            originalText = highlightText,
            chapter = chapterTitle,
            style = style,
            synced = false,
            createdAt = currentTime,
            updatedAt = currentTime,
            note = note,
            parsedCfi = parsedCfi,
            locator = locator,
        )
    }

    /**
     * Keeps the underline's book, CFI, text, chapter and locator. It takes the caller's id,
     * timestamp and note text, switches the style to NOTE, and clears the server id and the sync
     * flag.
     */
    fun toNoteHighlight(
        underline: Highlight,
        noteText: String,
        id: String,
        timestamp: Long,
    ): Highlight =
        underline.copy(
            id = id,
            noteIdFromServer = "",
            style = HighlightStyle.NOTE,
            synced = false,
            createdAt = timestamp,
            updatedAt = timestamp,
            note = noteText,
        )

    fun getSelectedText(selectionData: EnhancedSelectionData): String? = selectionData.getText().highlight
}
