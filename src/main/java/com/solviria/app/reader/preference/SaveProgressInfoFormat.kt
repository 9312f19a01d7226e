/*
 * Stores the format number under progressInfoFormat unchanged, overwriting any earlier value in
 * the preferences.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveProgressInfoFormat(preferences: MutablePreferences, format: Int) {
    preferences[progressInfoFormat] = format
}
