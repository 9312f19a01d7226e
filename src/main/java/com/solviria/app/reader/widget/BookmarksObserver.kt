package com.solviria.app.reader.widget

/**
 * Consumes the bookmark flow of the dialog's view model.
 *
 */
internal class BookmarksObserver(private val dialog: CatalogueDialog) {

    /**
     * Collects the bookmark flow; never returns normally.
     */
    suspend fun observe() {
        // The collection below suspends for as long as this flow stays active.
        val observable = dialog.viewModel.bookmarks

        observable.collect(collector = BookmarksCollector(dialog))
    }
}
