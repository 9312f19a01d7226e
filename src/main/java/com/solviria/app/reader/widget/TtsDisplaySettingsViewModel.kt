/*
 * Holds the editable text-to-speech display settings as a StateFlow, along with a draft for a
 * custom highlight colour being edited and a list of recent custom colours. Preference reads and
 * writes go through injected suspend lambdas, which default to ReaderPreference.
 * beginCustomColorEdit snapshots the settings and opens the draft. selectCustomColor and
 * applyCustomColorProgress then change the draft and the live selection together.
 * cancelCustomColorEdit restores the snapshot, while saveCustomColor records the selection among
 * the recents; saveDisplaySettings persists whatever settings are current.
 */
package com.solviria.app.reader.widget

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.solviria.app.reader.page.uistate.TtsCustomHighlightColor
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import com.solviria.app.reader.page.uistate.TtsHighlightColor
import com.solviria.app.reader.page.uistate.TtsParagraphStyle
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TtsDisplaySettingsViewModel(
    private val loadRecentColors: suspend () -> List<TtsCustomHighlightColor> =
        ReaderPreference::getRecentTtsHighlightColors,
    private val saveRecentColor: suspend (TtsCustomHighlightColor) -> List<TtsCustomHighlightColor> =
        ReaderPreference::saveRecentTtsHighlightColor,
    private val persistDisplaySettings: suspend (TtsDisplaySettingsUiState) -> Unit =
        ReaderPreference::saveTtsDisplaySettings,
) : ViewModel() {
    private val displaySettings =
        MutableStateFlow(TtsDisplaySettingsUiState())
    val displaySettingsFlow: StateFlow<TtsDisplaySettingsUiState> =
        displaySettings.asStateFlow()

    // Non-null only while a custom colour is being edited.
    private val customColorDraft =
        MutableStateFlow<TtsHighlightColorEditorState?>(null)
    val customColorDraftFlow: StateFlow<TtsHighlightColorEditorState?> =
        customColorDraft.asStateFlow()

    private val recentColors =
        MutableStateFlow<List<TtsCustomHighlightColor>>(emptyList())
    val recentColorsFlow: StateFlow<List<TtsCustomHighlightColor>> =
        recentColors.asStateFlow()

    /**
     * Loading and saving recent colours both run under this lock, so the two calls never overlap,
     * and each assignment to recentColors comes from one finished call.
     */
    private val editMutex = Mutex()
    /**
     * Taken by beginCustomColorEdit and cleared by both cancel and save; cancel restores only the
     * three colour fields from it.
     */
    private var stateBeforeCustomEdit: TtsDisplaySettingsUiState? = null
    private var recentColorsRequested = false
    private var initialized = false

    fun initialize(initialState: TtsDisplaySettingsUiState) {
        if (initialized) {
            return
        }
        initialized = true
        // Passes the seeded intensity through the same roundIntensity call that
        // setHighlightIntensity uses, so both paths store values the same way.
        displaySettings.value = initialState.copy(
            glowIntensity = roundIntensity(
                initialState.glowIntensity,
            ),
        )
    }

    fun loadRecentCustomColors() {
        if (recentColorsRequested) {
            return
        }
        recentColorsRequested = true
        viewModelScope.launch {
            editMutex.withLock {
                recentColors.value = loadRecentColors()
            }
        }
    }

    fun beginCustomColorEdit(initialColor: Int, night: Boolean) {
        // A second begin call while a draft is open is ignored, so the snapshot keeps the state
        // from before the first edit.
        if (customColorDraft.value != null) {
            return
        }
        val previous = displaySettings.value
        stateBeforeCustomEdit = previous
        // An already saved custom colour wins over the caller's initialColor, and an existing
        // selection wins over mapping that colour with the night flag.
        val visibleColor = previous.customHighlightColor ?: initialColor
        val selection = previous.customHighlightSelection
            ?: HighlightColorMapper.toHighlightColor(visibleColor, night)
        customColorDraft.value = TtsHighlightColorEditorState(selection.hue, selection.tone)
        displaySettings.update {
            it.copy(
                highlightColor = TtsHighlightColor.AUTO,
                customHighlightSelection = selection,
            )
        }
    }

    fun selectCustomColor(color: TtsCustomHighlightColor) {
        if (customColorDraft.value == null) {
            return
        }
        customColorDraft.value = TtsHighlightColorEditorState(color.hue, color.tone)
        displaySettings.update {
            it.copy(
                highlightColor = TtsHighlightColor.AUTO,
                customHighlightSelection = color,
            )
        }
    }

    fun applyCustomColorProgress(
        hueProgress: Float? = null,
        lightnessProgress: Float? = null,
    ) {
        val draft = customColorDraft.value ?: return
        // Each progress value is clamped to 0..1 and then scaled: hueProgress 0.25 gives hue 90,
        // and lightnessProgress 1.4 clamps to 1 and gives tone 100. A null progress keeps the
        // draft's current value.
        val nextDraft = draft.copy(
            hue = hueProgress
                ?.let { progress -> progress.coerceIn(0f, 1f) * 360f }
                ?: draft.hue,
            tone = lightnessProgress
                ?.let { progress -> progress.coerceIn(0f, 1f) * 100f }
                ?: draft.tone,
        )
        customColorDraft.value = nextDraft
        displaySettings.update {
            it.copy(
                highlightColor = TtsHighlightColor.AUTO,
                customHighlightSelection = TtsCustomHighlightColor(
                    hue = nextDraft.hue,
                    tone = nextDraft.tone,
                ),
            )
        }
    }

    fun cancelCustomColorEdit() {
        // Called with no edit open, the snapshot is null and only the draft is cleared. Non-colour
        // changes made during the edit, such as intensity, are kept.
        stateBeforeCustomEdit?.let { previous ->
            displaySettings.update {
                it.copy(
                    highlightColor = previous.highlightColor,
                    customHighlightSelection = previous.customHighlightSelection,
                    customHighlightColor = previous.customHighlightColor,
                )
            }
        }
        stateBeforeCustomEdit = null
        customColorDraft.value = null
    }

    fun saveCustomColor() {
        if (customColorDraft.value == null) {
            return
        }
        // If there is no selection, this returns early and the draft stays open.
        val selection = displaySettings.value.customHighlightSelection ?: return
        // The draft closes at once, and recentColors updates later, when the launched save
        // finishes. The selection itself stays in displaySettings and is only persisted by
        // saveDisplaySettings.
        viewModelScope.launch {
            editMutex.withLock {
                recentColors.value = saveRecentColor(selection)
            }
        }
        stateBeforeCustomEdit = null
        customColorDraft.value = null
    }

    suspend fun saveDisplaySettings(): TtsDisplaySettingsUiState {
        // The returned snapshot is exactly what was written, so changes made while persisting are
        // not in it. An exception from persistDisplaySettings reaches the caller.
        val snapshot = displaySettings.value
        persistDisplaySettings(snapshot)
        return snapshot
    }

    fun setHighlightIntensity(intensity: Int) {
        displaySettings.update {
            it.copy(
                glowIntensity = roundIntensity(intensity),
            )
        }
    }

    fun setHighlightEnabled(enabled: Boolean) {
        displaySettings.update { it.copy(paragraphMarkerEnabled = enabled) }
    }

    fun setTtsEnabled(enabled: Boolean) {
        displaySettings.update { it.copy(playbackFollowEnabled = enabled) }
    }

    /**
     * This does not touch the draft. If it is called during an edit, a later cancel still restores
     * the pre-edit colour.
     */
    fun setHighlightColor(color: TtsHighlightColor) {
        displaySettings.update { it.copy(highlightColor = color) }
    }

    fun setParagraphStyle(style: TtsParagraphStyle) {
        displaySettings.update { it.copy(paragraphStyle = style) }
    }
}
