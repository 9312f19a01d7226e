/*
 * Stores the given font path string under nativeTextFont as is, with no check that it is valid.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences

internal fun saveNativeFont(preferences: MutablePreferences, fontPath: String) {
    preferences[nativeTextFont] = fontPath
}
