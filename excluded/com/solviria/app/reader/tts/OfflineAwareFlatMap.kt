/*
 * Forwards a session's playback flow into the collector, first passing it through
 * distinctPlaybackStates when the current voice is offline. The voice is read once per invoke, so
 * a later voice change only takes effect on the next session emission.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.tts.offline.distinctPlaybackStates
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll

class OfflineAwareFlatMap(
    private val viewModel: TtsViewModel
) {
    suspend fun invoke(collector: FlowCollector<Any?>, session: MediaService.Session?): Unit {
        // With no session or navigator, a MutableStateFlow holding null is used, so the collector
        // gets null and then stays suspended.
        val playbackFlow: Flow<Any?> = session?.navigator?.c() ?: MutableStateFlow(null)
        // Offline voices get their playback states post-processed before being forwarded.
        val processedFlow: Flow<Any?> = if (viewModel.getCurrentVoice().value is VoiceItem.OfflineVoiceItem) {
            distinctPlaybackStates(playbackFlow)
        } else {
            playbackFlow
        }
        collector.emitAll(processedFlow)
    }
}
