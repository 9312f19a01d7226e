/*
 * Saves the daytime theme and clears the light custom-background flag.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import app.model.ReaderTheme

internal suspend fun MutablePreferences.saveColorMode(colorMode: ReaderTheme) {
    // The qualified name is needed because the parameter colorMode shadows the top-level key.
    this[com.solviria.app.reader.preference.colorMode] = colorMode.modeValue
    this[customBackgroundColorActiveInLight] = false
}
