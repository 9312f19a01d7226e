/*
 * Models each bookmark list row as either a section header title or a bookmark with its display
 * texts.
 */
package app.reader.bookmark

import com.solviria.app.reader.model.bookmark.ReaderBookmark

sealed class BookmarkListUiState {
    data class Section(val title: String) : BookmarkListUiState()

    data class Item(
        val bookmark: ReaderBookmark,
        val secondaryText: String?,
        val timeText: String
    ) : BookmarkListUiState()
}
