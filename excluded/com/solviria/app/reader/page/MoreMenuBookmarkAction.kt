/*
 * Toggles the bookmark for the current page decorations and passes the outcome to the fragment's
 * result handler.
 */
package com.solviria.app.reader.page

internal suspend fun VisualReaderFragment.runBookmarkAction() {
    handleBookmarkActionResult(readerViewModel.toggleBookmark(pageDecorations))
}
