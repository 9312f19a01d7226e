/*
 * Suspends while it feeds the sync manager's locatorEvents into a LocatorNavigationCollector for
 * this fragment.
 */
package com.solviria.app.reader.page

internal suspend fun VisualReaderFragment.collectNavigationEvents() {
    readerViewModel.getListenReadSyncManager().locatorEvents.collect(LocatorNavigationCollector(this))
}
