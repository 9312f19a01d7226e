package com.solviria.app.reader.widget.voice

/**
 * Suspends while collecting; without a ttsViewModel no locale updates arrive.
 */
internal suspend fun VoiceSelectPopupWindow.observeLocale() {
    ttsViewModel?.getLocaleFlow()?.collect(LocaleCollector(this))
}
