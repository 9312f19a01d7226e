/*
 * Handles each scroll-mode flag by logging it with the bookmark type, storing it in the view model
 * and then refreshing the bookmark UI.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector
import app.log.ReaderLogger

internal class BookmarkModeObserver(
    private val fragment: VisualReaderFragment
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        ReaderLogger.debug(
            "VisualReaderFragment",
            "observeBookmarkPresentationMode: isScrollMode=$value, bookType=${fragment.viewModel.getBookmarkType()}"
        )
        fragment.viewModel.setScrollMode(value)
        fragment.refreshBookmarkUi()
    }
}
