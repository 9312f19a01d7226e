package com.solviria.reader.nativ.codec

import org.readium.r2.shared.publication.Locator

/** The text a range CFI covers in a chapter, with some context around it. */
object TextCfi {

    /** Chars of context kept before and after the covered text (as selections keep). */
    private const val CONTEXT_LEN = 16

    /**
     * The text of range [cfi] in chapter [chapterIndex] whose text is [content]: [decode] gives the
     * CFI's (chapter index, start, end exclusive); null when it can't be decoded, names another
     * chapter or is not a non-empty range inside [content].
     */
    fun getTextWithBeforeAfter(
        cfi: String,
        chapterIndex: Int,
        content: String,
        decode: (String) -> Triple<Int, Int, Int>?,
    ): Locator.Text? {
        val (decodedChapter, start, end) = decode(cfi) ?: return null
        if (decodedChapter != chapterIndex || start < 0 || end <= start || end > content.length) return null
        return Locator.Text(
            content.substring((start - CONTEXT_LEN).coerceAtLeast(0), start),
            content.substring(start, end),
            content.substring(end, (end + CONTEXT_LEN).coerceAtMost(content.length)),
        )
    }
}
