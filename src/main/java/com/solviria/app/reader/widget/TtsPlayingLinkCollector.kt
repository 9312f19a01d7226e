package com.solviria.app.reader.widget

import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Link

/**
 * Passes each TTS playing link on to [CatalogueDialog.setTtsPlayingLink].
 *
 */
internal class TtsPlayingLinkCollector(private val dialog: CatalogueDialog) :
    FlowCollector<Link?> {

    override suspend fun emit(value: Link?) {
        // A null value is passed through, so the dialog also receives the case where no link
        // matches.
        dialog.setTtsPlayingLink(value)
    }
}
