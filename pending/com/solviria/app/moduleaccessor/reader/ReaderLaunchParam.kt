package com.solviria.app.moduleaccessor.reader

import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.OpenConfig
import highlight.highlightTypeOf

/**
 * An empty or null ttsProgressJson gives no TTS locator, while progressJson is always wrapped as
 * given.
 */
fun ReaderLauncher.ReaderLaunchParam.toOpenConfig(progressJson: String, bookFilePath: String, ttsProgressJson: String?): OpenConfig {
    return OpenConfig(
        bookId = bookId,
        bookFilePath = bookFilePath,
        autoStartTtsService = this.autoStartTts,
        isNeedDefaultProgressAnim = this.fadeInOutToReaderPage,
        progressSource = LocatorSource.ProgressJson(progressJson),
        autoLocateNote = this.clickNote?.let {
                // With a clicked note, the reader also locates that highlight by id, type, CFI and
                // original text.
                LocatorSource.Highlight(
                    it.id,
                    it.type.highlightTypeOf(),
                    it.completeCfi,
                    it.originalText
                )
            },
        ttsProgressSource = ttsProgressJson?.takeIf(String::isNotEmpty)?.let { LocatorSource.TtsProgressJson(it) },
        useProgressType = this.useProgressType
    )
}
