/*
 * Writes the error-types JSON string, unchanged, under the ReaderPreference error-types key.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun setErrorTypes(preferences: MutablePreferences, json: String) {
    preferences[ReaderPreference.errorTypesKey] = json
}
