package com.solviria.app.reader.widget

import com.solviria.app.reader.tts.TtsViewModel
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Keeps the TTS playing link of [CatalogueDialog] in sync with the TTS playing locator.
 *
 */
internal class TtsPlayingLinkObserver(private val dialog: CatalogueDialog) {

    /**
     * Collects the TTS locator flow, if there is one, until cancelled.
     */
    suspend fun observe() {
        // Observer for TTS.
        val ttsObservable: TtsViewModel = dialog.viewModel
            .ttsViewModel ?: return

        // Without a locator flow there is nothing to observe, so the call returns at once instead
        // of suspending.
        val nullable = ttsObservable.playbackLocator ?: return

        // Distinct filtering applies after mapping, so different locators resolving to the same
        // link cause one update only.
        val locatorMappingFlow = LinkMappingFlow(nullable, dialog).distinctUntilChanged()

        locatorMappingFlow.collect(TtsPlayingLinkCollector(dialog))
    }
}
