/*
 * Collects the view model's refreshFlag flow with a FlagCollector and suspends until the flow ends
 * or is cancelled.
 */
package com.solviria.app.reader.widget

internal suspend fun observeFlag(dialog: CatalogueDialog) {
    dialog.`getViewModelProxy`().`refreshFlag`().collect(FlagCollector(dialog))
}
