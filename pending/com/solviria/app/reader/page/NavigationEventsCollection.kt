package com.solviria.app.reader.page

/**
 * Suspends for as long as the flow stays active.
 */
private suspend fun VisualReaderFragment.collectNavigationEvents() {
    model.readSync.navigationEvents.collect(LocatorNavigationCollector(this))
}
