/*
 * Turns a flow of nullable locators into a flow of links, resolving each locator through the
 * dialog's resolver whenever it is collected.
 */
package com.solviria.app.reader.widget

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator

/**
 * Flow of [Link]s mapped from a flow of [Locator]s.
 *
 */
class LinkMappingFlow(
    private val source: Flow<Locator?>,
    private val dialog: CatalogueDialog
) :
    Flow<Link?> {

    override suspend fun collect(collector: FlowCollector<Link?>) {
        // A null locator, or a dialog whose resolver is null, reaches the collector as a null
        // link.
        source.collect(collector = LinkMappingCollector(collector, dialog))
    }
}
