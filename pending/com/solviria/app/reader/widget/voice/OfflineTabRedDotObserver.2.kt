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
