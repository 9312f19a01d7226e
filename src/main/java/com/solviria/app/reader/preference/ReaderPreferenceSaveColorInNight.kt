/*
 * Saves the night theme as its mode value and switches off the night custom background flag.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import app.model.ReaderTheme

internal suspend fun MutablePreferences.saveColorInNight(colorMode: ReaderTheme) {
    this[colorModeInNight] = colorMode.modeValue
    this[customBackgroundColorActiveInNight] = false
}
