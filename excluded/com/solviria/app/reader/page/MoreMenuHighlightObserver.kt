/*
 * Collects highlight events, handing each emitted state to MoreMenuStateApplier for the more-menu
 * dialog.
 */
package com.solviria.app.reader.page

internal suspend fun VisualReaderFragment.observeHighlightEvents() {
    readerViewModel.highlightEvents.collect(MoreMenuStateApplier(this))
}
