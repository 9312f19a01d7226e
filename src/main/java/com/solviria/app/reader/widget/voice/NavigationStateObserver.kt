package com.solviria.app.reader.widget.voice

/**
 * Suspends while collecting filter button state; no-op without a ttsViewModel.
 */
internal suspend fun VoiceSelectPopupWindow.observeNavigationState() {
    ttsViewModel?.onlineFilter?.collect(FilterStateCollector(this))
}
