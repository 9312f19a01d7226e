/*
 * Writes the theme's modeValue to both the day and the night color mode keys, so one mode applies
 * in both.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import app.model.ReaderTheme

internal fun savePdfColorModeForNonPdf(preferences: MutablePreferences, compatColorMode: ReaderTheme) {
    preferences[colorMode] = compatColorMode.modeValue
    preferences[colorModeInNight] = compatColorMode.modeValue
    // Custom background color is switched off and both background image entries are removed, so
    // only the color mode stays in effect.
    preferences[customBackgroundColorActive] = false
    preferences.remove(backgroundImageHref)
    preferences.remove(customBackgroundImageState)
}
