/*
 * Collects the view model's currentLink flow with a LinkSelectionCollector and suspends until the
 * flow ends or is cancelled.
 */
package com.solviria.app.reader.widget

internal suspend fun observeLinkSelection(dialog: CatalogueDialog) {
    dialog.`getViewModelProxy`().`currentLink`().collect(LinkSelectionCollector(dialog))
}
