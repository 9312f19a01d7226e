/*
 * When the book opens, shows the TXT or PDF finish tip if ReaderRepository.canConvert(uri) holds.
 * It then reports the open to Reader.analytics and starts observing conversion state through the
 * manager.
 */
package com.solviria.app.reader.page.uistate

import android.net.Uri
import app.model.ReaderBookFileType
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.ReaderRepository

private class InitialMenuOpenTask(
    private val uri: Uri,
    private val originType: ReaderBookFileType,
    private val manager: ReaderTopMenuStateManager,
    private val openConfig: OpenConfig
) {
    suspend fun run() {
        if (ReaderRepository.canConvert(uri)) {
            // Unlike the Success branch of ConversionStateCollector, only TXT and PDF get a tip
            // here; other types get none.
            when (originType) {
                ReaderBookFileType.Txt -> {
                    manager.showAiLayoutFinishTip(uri, openConfig)
                }

                ReaderBookFileType.Pdf -> {
                    manager.showPdfConvertFinishTip(uri, openConfig)
                }

                else -> {}
            }
        }
        Reader.analytics.onBookOpened(uri, openConfig)
        manager.observeConversionState(originType, uri, openConfig)
    }
}
