/*
 * Two BookChapter lists count as the same when they have equal length and match pairwise, in
 * order, by URL and by title.
 */
package com.solviria.reader.nativ.online

import com.solviria.reader.nativ.legado.data.entities.BookChapter

internal fun isSameChapterList(
    current: List<BookChapter>,
    updated: List<BookChapter>,
): Boolean {
    return current.size == updated.size && current.indices.all { index ->
        current[index].url == updated[index].url &&
            current[index].title == updated[index].title
    }
}
