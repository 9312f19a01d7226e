/*
 * Copies one theme's modeValue into both the day and the night color mode keys.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import app.model.ReaderTheme

internal fun savePdfColorModeValues(preferences: MutablePreferences, colorMode: ReaderTheme) {
    // The key is fully qualified because the colorMode parameter shadows the top-level colorMode
    // key.
    preferences[com.solviria.app.reader.preference.colorMode] = colorMode.modeValue
    preferences[colorModeInNight] = colorMode.modeValue
}
