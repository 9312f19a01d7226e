/*
 * Converts a launch parameter plus saved progress JSON and book file path into the reader's
 * OpenConfig.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.OpenConfig
import app.mapping.toHighlightStyle

fun ReaderLauncher.ReaderLaunchParam.toOpenConfig(progressJson: String, bookFilePath: String, ttsProgressJson: String?): OpenConfig {
    // Progress JSON always seeds the initial locator; a null or empty TTS JSON leaves the TTS
    // locator null.
    return OpenConfig(
        bookId = bookId,
        bookFilePath = bookFilePath,
        autoStartTts = this.autoStartTts,
        fadeInOut = this.fadeInOutToReaderPage,
        initLocatorSource = LocatorSource.ProgressJson(progressJson),
        secondaryLocatorSource = this.clickNote?.let {
                // A clicked note adds a secondary highlight locator; without one it stays null.
                LocatorSource.Highlight(
                    it.id,
                    it.type.toHighlightStyle(),
                    it.completeCfi,
                    it.originalText
                )
            },
        initTtsProgressLocatorSource = ttsProgressJson?.takeIf(String::isNotEmpty)?.let { LocatorSource.TtsProgressJson(it) },
        useProgressType = this.useProgressType
    )
}
