/*
 * Implements ReadView.ReadViewCallback by ignoring every notification, including progress and
 * search-word events, and always reports that reading is not in progress.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page

import com.solviria.reader.nativ.legado.data.entities.BookProgress

/**
 * ReadView 回调的空实现。
 */
internal object NoOpReadViewCallback : ReadView.ReadViewCallback {
    override val isReading: Boolean get() = false
    override fun onLoadStart() = Unit
    override fun onLoadEnd() = Unit
    override fun onChapterChanged() = Unit
    override fun onPageScrolled() = Unit
    override fun onPageTap() = Unit
    override fun onSelectionCleared() = Unit
    override fun onRefresh() = Unit
    override fun onSearchWord(searchWord: String) = Unit
    override fun onResume() = Unit
    /**
     * The progress value is dropped, and nothing is stored.
     */
    override fun onProgressChanged(progress: BookProgress) = Unit
}
