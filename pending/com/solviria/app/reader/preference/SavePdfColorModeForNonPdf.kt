package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import app.model.ReaderTheme

/**
 * Applies one theme to day and night, and clears custom backgrounds so they cannot override it.
 */
internal fun savePdfColorModeForNonPdf(preferences: MutablePreferences, compatColorMode: ReaderTheme) {
    preferences[ReaderPreferencesKt.colorMode] = compatColorMode.modeValue
    preferences[ReaderPreferencesKt.colorModeInNight] = compatColorMode.modeValue
    preferences[ReaderPreferencesKt.customBackgroundColorActive] = false
    preferences.remove(ReaderPreferencesKt.backgroundImageHref)
    preferences.remove(ReaderPreferencesKt.customBackgroundImageState)
}
