/*
 * Feeds the navigator's scroll flag to BookmarkModeObserver only when that flag changes.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import org.readium.r2.navigator.OverflowableNavigator

/**
 * 監聽書籤呈現模式
 */
private suspend fun VisualReaderFragment.observeBookmarkPresentationMode(
    navigator: OverflowableNavigator
) {
    // Repeated scroll values from overflow updates are dropped, so they cause no extra bookmark
    // refresh.
    navigator.overflow
        .map { scrollState -> scrollState.scroll }
        .distinctUntilChanged()
        .collect(BookmarkModeObserver(this))
}
