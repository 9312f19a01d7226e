/*
 * Suspends while collecting the view model's online navigation state into a FenviRiaCollector
 * until the flow ends or is cancelled.
 */
package com.solviria.app.reader.widget

internal suspend fun observeFenviRia(dialog: CatalogueDialog) {
    dialog.`getViewModelProxy`().`onlineNavigationState`().collect(FenviRiaCollector(dialog))
}
