/*
 * Stores whether emotion enhancement is on as a single Boolean preference inside a DataStore edit.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

private class SaveEmotionEnhancementEnabledEdit(
    private val enabled: Boolean,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[emotionEnhancementEnabled] = enabled
    }
}
