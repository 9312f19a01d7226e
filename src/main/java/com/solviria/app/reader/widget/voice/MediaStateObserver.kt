package com.solviria.app.reader.widget.voice

/**
 * Suspends for the life of the collection; a null ttsViewModel skips it.
 */
internal suspend fun VoiceSelectPopupWindow.observeMediaState() {
    ttsViewModel?.getMediaState()?.collect(VoiceListCollector(this))
}
