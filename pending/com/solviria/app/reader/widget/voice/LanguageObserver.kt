package com.solviria.app.reader.widget.voice

/**
 * Suspends while collecting; without a ttsModel no locale updates arrive.
 */
internal suspend fun VoiceSelectPopupWindow.observeLocale() {
    ttsModel?.getLocaleFlow()?.collect(LocaleCollector(this))
}
