/*
 * Records the global RAG open state as one Boolean preference during a DataStore edit.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

private class SaveGlobalRagOpenStateEdit(
    private val isOpen: Boolean,
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[globalRagOpenKey] = isOpen
    }
}
