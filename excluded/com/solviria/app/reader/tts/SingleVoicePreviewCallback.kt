/*
 * Forwards one voice preview's playback events to the TtsViewModel, tagged with the request id it
 * was created for. Updates and errors act only while that id still equals model.isAutoPlayPending,
 * so events from a superseded preview are dropped.
 */
package com.solviria.app.reader.tts

import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.resource.R
import app.log.ReaderLogger
import com.solviria.app.reader.tts.preview.PreviewListener

private class SingleVoicePreviewCallback(
    private val requestId: Long,
    private val model: TtsViewModel,
    private val voiceId: String,
    private val offline: Boolean,
) : PreviewListener {

    override fun onPlaybackUpdate(isPlaying: Boolean, progress: Float) {
        if (requestId == model.isAutoPlayPending) {
            model.previewingState.value = isPlaying
            model.progressState.value = progress
        }
    }

    /**
     * Completion is not checked against isAutoPlayPending, so it calls seekToMillis with the id
     * even for a stale request.
     */
    override fun onPlaybackCompleted() {
        model.seekToMillis(requestId)
    }

    override fun onPlaybackError(message: String) {
        if (requestId != model.isAutoPlayPending) return
        ReaderLogger.warn("TtsViewModel", "Single voice preview failed: id=$voiceId, offline=$offline")
        // Only an offline preview failure calls ToastUtils.x with the retry string.
        if (offline) ToastUtils.x(R.string.str_request_failed_please_try_again)
        model.seekToMillis(requestId)
    }
}
