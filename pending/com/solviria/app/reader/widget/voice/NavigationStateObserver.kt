package com.solviria.app.reader.widget.voice

/**
 * Suspends while collecting filter button state; no-op without a ttsModel.
 */
internal suspend fun VoiceSelectPopupWindow.observeNavigationState() {
    ttsModel?.getNavigationState()?.collect(FilterStateCollector(this))
}
