/*
 * When catalogue loading finishes in online mode, the catalogue is reloaded; after every emission,
 * loading or not, the dialog's empty state is updated.
 */
package com.solviria.app.reader.widget

import kotlinx.coroutines.flow.FlowCollector

internal class LoadingStateCollector(private val dialog: CatalogueDialog) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        onLoadingStateChanged(value)
    }

    private fun onLoadingStateChanged(loading: Boolean) {
        if (!loading && dialog.`getViewModelProxy`().`isOnlineMode`()) {
            dialog.reloadCatalogue()
        }
        dialog.`updateEmptyStateProxy`()
    }
}
