package com.solviria.app.reader.widget.voice

/**
 * Suspends while collecting; does nothing when ttsViewModel is null.
 */
internal suspend fun VoiceSelectPopupWindow.observeCurrentVoice() {
    ttsViewModel?.getCurrentVoice()?.collect(VoiceItemCollector(this))
}
