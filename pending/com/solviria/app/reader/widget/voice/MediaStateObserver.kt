package com.solviria.app.reader.widget.voice

/**
 * Suspends for the life of the collection; a null ttsModel skips it.
 */
internal suspend fun VoiceSelectPopupWindow.observeMediaState() {
    ttsModel?.getMediaState()?.collect(VoiceListCollector(this))
}
