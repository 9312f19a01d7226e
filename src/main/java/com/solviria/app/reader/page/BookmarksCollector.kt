/*
 * Publishes each received bookmark list by replacing bookmarksFlow's value.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.model.bookmark.ReaderBookmark

internal suspend fun ReaderViewModel.collectBookmarks(list: List<ReaderBookmark>) {
    bookmarksFlow.value = list
}
