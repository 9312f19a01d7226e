package com.solviria.app.reader.widget.voice

/**
 * Suspends while collecting; does nothing when ttsModel is null.
 */
internal suspend fun VoiceSelectPopupWindow.observeCurrentVoice() {
    ttsModel?.getCurrentVoice()?.collect(VoiceItemCollector(this))
}
