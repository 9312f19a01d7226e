/*
 * Receives each TTS playback state and forwards it in a fixed order. It logs the state with the
 * PDF preparation flag, tells the listen-read sync manager, leaves jump-locator mode, and finally
 * passes the state to the view model's playback handler.
 */
package com.solviria.app.reader.page

import app.log.ReaderLogger
import app.playback.state.PlaybackState
import kotlinx.coroutines.flow.FlowCollector

internal class TtsStateCollector(
    private val model: ReaderViewModel
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        val current = model.isPreparingPdfTts()
        ReaderLogger.debug("ReaderViewModel", "onLoadReaderInitDataComplete: TTS state=${value}, preparingPdf=${current}")
        model.getListenReadSyncManager().onTtsStateChanged(value)
        model.leaveJumpLocatorMode()
        model.onTtsPlaybackState(value)
    }
}
