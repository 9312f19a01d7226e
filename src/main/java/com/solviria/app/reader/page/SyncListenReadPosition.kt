/*
 * Delegates to the view model's listenReadSyncManager through returnToPosition.
 */
package com.solviria.app.reader.page

internal suspend fun VisualReaderFragment.syncListenReadPosition() {
    viewModel.listenReadSyncManager.returnToPosition()
}
