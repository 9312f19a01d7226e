/*
 * Suspends while collecting the view model's page events, handing each one to a
 * ReaderStateCollector bound to this fragment.
 */
package com.solviria.app.reader.page

internal suspend fun NativeReaderFragment.collectPageEvents() {
    readerViewModel().getPageEvents().collect(
        ReaderStateCollector(
            fragment = this
        )
    )
}
