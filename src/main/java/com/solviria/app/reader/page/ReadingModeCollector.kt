/*
 * Applies each reading mode to the TTS bottom menu. For any mode other than READ, it also resets
 * the TTS session and dismisses the jump-back prompt.
 */
package com.solviria.app.reader.page

import app.log.ReaderLogger
import com.solviria.app.reader.page.bean.ReadingMode
import kotlinx.coroutines.flow.FlowCollector

/**
 * currentReadingModeFlow 收集器。
 */
internal class ReadingModeCollector(
    private val fragment: VisualReaderFragment
) : FlowCollector<ReadingMode> {
    override suspend fun emit(value: ReadingMode) {
        ReaderLogger.debug(
            "VisualReaderFragment",
            "currentReadingModeFlow.collect: currentReadingMode=${value}"
        )
        fragment.binding.ttsBottomMenu.setReadingMode(value)

        // The menu is updated for every mode, READ included. Only READ leaves the TTS session and
        // any jump-back prompt untouched.
        if (value != ReadingMode.READ) {
            fragment.resetTtsSession()
            fragment.viewModel.dismissJumpBackPrompt()
        }
    }
}
