/*
 * Turns navigation events into bookmark-completion callbacks on the fragment.
 */
package com.solviria.app.reader.page

import app.livedata.Event
import kotlinx.coroutines.flow.FlowCollector

/**
 * 监听 navigationEvents 的收集器类。
 */
internal class NavigationEventCollector(
    private val fragment: VisualReaderFragment
) : FlowCollector<Event<Unit>> {
    override suspend fun emit(value: Event<Unit>) {
        // A null result skips the callback; only non-null content reaches
        // onBookmarkActionCompleted.
        value.getContentIfNotHandled()?.let {
            fragment.onBookmarkActionCompleted()
        }
    }
}
