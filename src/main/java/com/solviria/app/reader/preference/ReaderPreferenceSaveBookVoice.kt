/*
 * Stores a book's voice id string under the String key the caller passes in.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal suspend fun MutablePreferences.saveBookVoice(
    key: Preferences.Key<String>,
    voiceId: String
) {
    set(key, voiceId)
}
