package com.solviria.app.reader.page

import org.readium.r2.shared.publication.Locator

/**
 * Text of a native (web/TXT book) highlight: its CFI decoded to (chapter index, start, end offset)
 * in the chapter's content, cut out with up to [CONTEXT_LENGTH] characters before and after (the
 * same window the native navigator puts into sentence locators).
 */
object TextCfi {
    private const val CONTEXT_LENGTH = 50

    /** Null when the CFI does not decode, points at another chapter than [chapterIndex], or lies outside [content]. */
    fun getTextWithBeforeAfter(
        completeCfi: String,
        chapterIndex: Int,
        content: String,
        decode: (String) -> Triple<Int, Int, Int>?,
    ): Locator.Text? {
        val (cfiChapterIndex, start, end) = decode(completeCfi) ?: return null
        if (cfiChapterIndex != chapterIndex || start < 0 || end <= start || end > content.length) return null
        return Locator.Text(
            before = content.substring((start - CONTEXT_LENGTH).coerceAtLeast(0), start),
            highlight = content.substring(start, end),
            after = content.substring(end, (end + CONTEXT_LENGTH).coerceAtMost(content.length)),
        )
    }
}
