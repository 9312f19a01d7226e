package org.readium.adapter.txtlegado.navigator

import org.readium.r2.navigator.preferences.PreferencesFilter

/**
 * The TXT preferences shared by every TXT book: all but the ones that belong to one publication
 * (language, reading progression, spread, publisher styles), which [LegadoTxtPreferencesFilter] keeps.
 */
object LegadoTxtPreferencesEditor : PreferencesFilter<LegadoTxtPreferences> {

    override fun filter(preferences: LegadoTxtPreferences): LegadoTxtPreferences =
        preferences.copy(
            language = null,
            readingProgression = null,
            spread = null,
            publisherStyles = null,
        )
}
