package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Phase of the export/read-aloud service panel. */
enum class ShortStoryExportPhase {
    Idle,
    IntentHandling,
    Preparing,
    TtsGeneration,
    Paused,
    Error,
}

/**
 * What the panel shows: the phase, with the title, message or chapter progress that phase carries.
 * [buttonStateVersion] changes whenever the panel's buttons must be redrawn.
 */
data class ShortStoryExportUiState(
    val phase: ShortStoryExportPhase = ShortStoryExportPhase.Idle,
    val title: String? = null,
    val message: String? = null,
    val currentChapterIndex: Int = 0,
    val totalChapterCount: Int = 0,
    val buttonStateVersion: Long = 0L,
)

/** Holds the panel state and makes its transitions. */
class ShortStoryExportServiceUiStateManager {
    private val state = MutableStateFlow(ShortStoryExportUiState())
    val exportUiStateFlow: StateFlow<ShortStoryExportUiState> = state.asStateFlow()

    fun setIdleUiState() {
        state.update { ShortStoryExportUiState(buttonStateVersion = it.buttonStateVersion) }
    }

    fun setIntentHandlingState(title: String?) {
        state.update { it.copy(phase = ShortStoryExportPhase.IntentHandling, title = title, message = null) }
    }

    fun setPreparingUiState(message: String?) {
        state.update { it.copy(phase = ShortStoryExportPhase.Preparing, message = message) }
    }

    fun setTtsGenerationUiState(currentChapterIndex: Int, totalChapterCount: Int) {
        state.update {
            it.copy(
                phase = ShortStoryExportPhase.TtsGeneration,
                currentChapterIndex = currentChapterIndex,
                totalChapterCount = totalChapterCount,
            )
        }
    }

    fun markButtonUiStateChanged() {
        state.update { it.copy(buttonStateVersion = it.buttonStateVersion + 1) }
    }

    fun setPauseUiState() {
        state.update { it.copy(phase = ShortStoryExportPhase.Paused) }
    }
}
