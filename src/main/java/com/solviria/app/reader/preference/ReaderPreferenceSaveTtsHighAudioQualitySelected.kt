/*
 * Writes the high audio quality selection for TTS into the mutable preferences.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveTtsHighAudioQualitySelected(preferences: MutablePreferences, selected: Boolean) {
    preferences[ttsHighAudioQualitySelected] = selected
}
