/*
 * Supplies a chapter's plain text by index through a ChapterTextProvider, with null meaning there
 * is no chapter at that index.
 */
package com.solviria.reader.nativ.search

import org.readium.r2.shared.publication.Publication

class TextExtractor(
    private val publication: Publication,
    private val chapterTextProvider: ChapterTextProvider
) {
    interface ChapterTextProvider {
        suspend fun textFor(chapterIndex: Int): String?
    }

    suspend fun extractText(chapterIndex: Int): String? {
        return chapterTextProvider.textFor(chapterIndex)
    }
}
