/*
 * Stores a caller-supplied JSON string unchanged under the font preference key, with no parsing
 * here.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

private class SaveFontPreferenceEdit(
    private val json: String,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[fontPreference] = json
    }
}
