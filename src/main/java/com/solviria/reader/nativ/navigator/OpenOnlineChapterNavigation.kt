/*
 * Finds the laid-out chapter at a target index. A cached, completed chapter is reused if its URL
 * still matches the chapter list; otherwise the chapter is laid out and awaited.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter

private suspend fun openOnlineChapterNavigation(
    fragment: com.solviria.reader.nativ.navigator.NativeNavigatorFragment,
    targetIndex: Int,
): TextChapter? {
    val book = fragment.currentBook ?: return null
    val chapters = fragment.allChapters ?: return null

    fragment.getTextChapterByIndex(targetIndex)
        ?.takeIf { it.isCompleted && it.pageSize > 0 && it.chapter.url == chapters.getOrNull(targetIndex)?.url }
        ?.let { return it }

    // A result with zero pages gives null.
    return fragment.layoutChapterAndAwait(book, chapters, targetIndex)
        ?.takeIf { it.pageSize > 0 }
}
