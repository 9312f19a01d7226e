package com.solviria.app.reader.widget.voice

import com.solviria.mid.commonbiz.reddot.RedDotManager

// Clears the red dot shown on the offline voice tab.
internal suspend fun markOfflineTabClicked() {
    // Marks the offline tab red dot key as clicked.
    RedDotManager.markClicked("reader/offline_tts_tab")
}
