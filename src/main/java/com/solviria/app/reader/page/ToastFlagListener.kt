/*
 * Feeds each followingStateFlow value to BooleanFlagCollector, which sets toast visibility.
 */
package com.solviria.app.reader.page

internal suspend fun VisualReaderFragment.collectToastFlag() {
    readerViewModel.getListenReadSyncManager().followingStateFlow.collect(BooleanFlagCollector(this))
}
