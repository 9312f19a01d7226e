/*
 * Stores a caller-supplied JSON string under the listening time key without parsing it.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

private class SaveListeningTimeEdit(
    private val json: String,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[listeningTime] = json
    }
}
