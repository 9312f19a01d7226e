package com.solviria.app.reader.widget

import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator

/**
 * Maps each TTS playing [Locator] to a [Link] through the dialog's resolver and emits it downstream.
 *
 */
class LinkMappingCollector(
    private val collector: FlowCollector<Link?>,
    private val dialog: CatalogueDialog
) : FlowCollector<Locator?> {

    override suspend fun emit(value: Locator?) {
        // A null locator or an unset resolver both emit null rather than skipping, so downstream
        // still sees a change.
        collector.emit(value?.let { dialog.resolver?.invoke(it) })
    }
}
