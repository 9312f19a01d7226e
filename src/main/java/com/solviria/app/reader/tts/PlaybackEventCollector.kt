/*
 * Passes every playback state to the view model. Only while the TTS-active flag is set and the
 * state is Playing does it clear the flag and record the selected base voice as recent, both in
 * preferences and through the view model, with one shared timestamp.
 */
package com.solviria.app.reader.tts

import app.log.ReaderLogger
import app.playback.state.PlaybackState
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackEventCollector(
    private val viewModel: TtsViewModel,
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        onPlaybackEvent(value)
    }

    suspend fun onPlaybackEvent(state: PlaybackState) {
        viewModel.onPlayerStateChanged(state)
        if (!viewModel.isTtsActive) return
        if (state !is PlaybackState.Playing) return

        // The flag is cleared before the voice check, so later Playing states skip recording until
        // the flag is set again, even if the voice turns out not to be a base voice.
        viewModel.isTtsActive = false
        ReaderLogger.debug("TtsViewModel", "start play and voice change ,change recent list")
        val currentVoice = viewModel.selectedVoice.value
        if (currentVoice !is VoiceItem.BaseVoiceItem) return
        val now = Reader.timeProvider()
        ReaderPreference.addVoiceId(currentVoice.voiceId, now)
        viewModel.reportRecentVoice(currentVoice, now)
    }
}
