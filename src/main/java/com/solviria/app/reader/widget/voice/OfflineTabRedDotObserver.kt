package com.solviria.app.reader.widget.voice

import com.solviria.mid.commonbiz.reddot.RedDotManager

class OfflineTabRedDotObserver(
    private val window: VoiceSelectPopupWindow,
) {
    /**
     * Suspends until the collecting coroutine is cancelled, since collection of the red-dot
     * visibility flow only ends then.
     */
    suspend fun run() {
        RedDotManager.observeVisible("reader/offline_tts_tab").collect(VisibilityCollector(window))
    }
}

// Clears the red dot shown on the offline voice tab.
internal suspend fun markOfflineTabClicked() {
    // Marks the offline tab red dot key as clicked.
    RedDotManager.markClicked("reader/offline_tts_tab")
}
