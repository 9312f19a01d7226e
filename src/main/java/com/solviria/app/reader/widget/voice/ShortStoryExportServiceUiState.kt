package com.solviria.app.reader.widget.voice

import com.solviria.app.reader.tts.ShortStoryExportUiState
import kotlinx.coroutines.flow.StateFlow

/**
 * UI state of the export/read-aloud service panel, and the transitions a holder can make on it.
 */
interface ShortStoryExportServiceUiState {
    val exportUiStateFlow: StateFlow<ShortStoryExportUiState>

    fun setIdleUiState()

    fun setIntentHandlingState(title: String?)

    fun setPreparingUiState(message: String?)

    fun setTtsGenerationUiState(currentChapterIndex: Int, totalChapterCount: Int)

    fun markButtonUiStateChanged()

    fun setPauseUiState()
}
