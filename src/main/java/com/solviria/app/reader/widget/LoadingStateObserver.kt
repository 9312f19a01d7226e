/*
 * Collects the view model's catalogueLoading flow with a LoadingStateCollector and suspends until
 * the flow ends or is cancelled.
 */
package com.solviria.app.reader.widget

internal suspend fun observeLoadingState(dialog: CatalogueDialog) {
    dialog.`getViewModelProxy`().`catalogueLoading`().collect(LoadingStateCollector(dialog))
}
