/*
 * Filters preferences by rebuilding them from only the language, reading progression, spread and
 * publisher styles, so every other property is left out of the result.
 */
package org.readium.adapter.txtlegado.navigator

import org.readium.r2.navigator.preferences.PreferencesFilter

object LegadoTxtPreferencesFilter : PreferencesFilter<LegadoTxtPreferences> {

    override fun filter(preferences: LegadoTxtPreferences): LegadoTxtPreferences =
        LegadoTxtPreferences(
            language = preferences.language,
            readingProgression = preferences.readingProgression,
            spread = preferences.spread,
            publisherStyles = preferences.publisherStyles,
        )
}
