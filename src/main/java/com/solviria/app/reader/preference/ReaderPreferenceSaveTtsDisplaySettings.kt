/*
 * Serializes the whole TTS display settings state to one JSON string under a single key, so every
 * field is saved together.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.reader.page.uistate.TtsDisplaySettingsUiState
import kotlinx.serialization.json.Json

internal fun saveTtsDisplaySettings(preferences: MutablePreferences, state: TtsDisplaySettingsUiState) {
    preferences[ttsDisplaySettings] = Json.encodeToString(TtsDisplaySettingsUiState.serializer(), state)
}
