/*
 * run returns at once while manager.isConverting is true. Otherwise it sets the flag and calls
 * handleClickConvert, passing a copy of openConfig whose autoStartTts is autoPlay.
 */
package com.solviria.app.reader.page.uistate

import android.net.Uri
import app.model.ReaderBookFileType
import com.solviria.app.reader.OpenConfig

private class InitTopUiStateTask(
    private val manager: ReaderTopMenuStateManager,
    private val openConfig: OpenConfig,
    private val autoPlay: Boolean,
    private val uri: Uri,
    private val finalUseEpub: Boolean,
    private val originType: ReaderBookFileType,
    private val isClickPdf: Boolean
) {
    suspend fun run() {
        if (manager.isConverting) return
        // The flag is set before the suspend call, so a run started during handleClickConvert also
        // returns early.
        manager.isConverting = true
        val oc = openConfig.copy(autoStartTts = autoPlay)
        manager.handleClickConvert(uri, oc, finalUseEpub, originType, isClickPdf)
    }
}
