/*
 * Writes the enabled flag under the nativeOneHandedMode key, replacing any earlier value in the
 * given preferences.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveNativeOneHandedMode(preferences: MutablePreferences, enabled: Boolean) {
    preferences[nativeOneHandedMode] = enabled
}
