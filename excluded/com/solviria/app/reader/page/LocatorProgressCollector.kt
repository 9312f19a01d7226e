/*
 * Handles each reported locator: saves progression if the fragment can navigate to it, else logs a
 * warning; after first layout, updates the page count and the TTS seek bar; then moves the
 * fragment there and notifies the read-sync manager.
 */
package com.solviria.app.reader.page

import app.log.ReaderLogger
import org.readium.r2.shared.publication.Locator

internal class LocatorProgressCollector(
    private val fragment: VisualReaderFragment,
) {
    suspend fun emit(value: Locator) {
        if (fragment.canNavigateTo(value)) {
            fragment.viewModel.saveProgression(value)
        } else {
            ReaderLogger.warn("VisualReaderFragment", "忽略当前不可持久化的阅读进度")
        }
        if (!fragment.isFirstLayout) {
            if (fragment.currentIndex <= 0 || fragment.viewModel.hasOpenBookSession) {
                val currentPage = fragment.currentPageNumber()
                // An open book session lets a zero page count through to pageIndex and
                // maxPageSize.
                if (currentPage > 0 || fragment.viewModel.hasOpenBookSession) {
                    fragment.pageIndex = currentPage
                    fragment.binding.ttsBottomMenu.maxPageSize = currentPage
                }
            }
            fragment.binding.ttsBottomMenu.setSeekBarProgress(
                fragment.pageIndexOf(value, fragment.currentIndex)
            )
        }
        fragment.moveToLocator(value)
        ReaderLogger.debug("VisualReaderFragment", "receive currentLocator locator=${value.toJSON()}")
        fragment.viewModel.listenReadSyncManager.onLocatorReceived()
    }
}
