/*
 * Stores whether first-line indentation is enabled as one Boolean preference within a DataStore
 * edit.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

private class SaveFirstLineIndentEnabledEdit(
    private val enabled: Boolean,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[firstLineIndentEnabled] = enabled
    }
}
