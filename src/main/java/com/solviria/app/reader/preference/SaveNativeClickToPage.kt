/*
 * Writes the enabled flag under the nativeClickToPage key, replacing any earlier value in the
 * given preferences.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveNativeClickToPage(preferences: MutablePreferences, enabled: Boolean) {
    preferences[nativeClickToPage] = enabled
}
