package com.solviria.app.reader.widget

import com.solviria.app.reader.model.bookmark.ReaderBookmark
import kotlinx.coroutines.flow.FlowCollector

/**
 * Observer for bookmarks, refreshes the
 * bookmarks of [CatalogueDialog] on each emission.
 *
 */
internal class BookmarksCollector(private val dialog: CatalogueDialog) :
    FlowCollector<List<ReaderBookmark>> {

    override suspend fun emit(value: List<ReaderBookmark>) {
        // The emitted list is ignored; the dialog rereads bookmarks itself, so every emission
        // triggers a full refresh.
        dialog.updateBookmarks()
    }
}
