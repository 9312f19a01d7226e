/*
 * Decides whether a chapter counts as opened: the public overload scans the page snapshot for
 * non-text columns and delegates to the internal check.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter

object NativeChapterContentPolicy {

    /** True when [chapter] can be counted as successfully opened in the reader. */
    fun hasVisibleContent(chapter: TextChapter): Boolean {
        return hasVisibleContent(
            textContent = chapter.content,
            hasNonTextColumn = chapter.pagesSnapshot().any { page ->
                page.lines.any { line -> !line.onlyTextColumn && line.columns.isNotEmpty() }
            },
        )
    }

    internal fun hasVisibleContent(textContent: String, hasNonTextColumn: Boolean): Boolean {
        // Whitespace-only text still passes if any line has a non-text column.
        return textContent.isNotBlank() || hasNonTextColumn
    }
}
