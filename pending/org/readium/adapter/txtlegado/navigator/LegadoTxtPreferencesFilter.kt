package org.readium.adapter.txtlegado.navigator

import cx.r_2

/**
 * Keeps only the language, reading progression, spread and publisher styles preferences; every
 * other field falls back to its default.
 */
object LegadoTxtPreferencesFilter : r_2<LegadoTxtPreferences> {

    override fun a(preferences: LegadoTxtPreferences): LegadoTxtPreferences =
        LegadoTxtPreferences(
            language = preferences.language,
            readingProgression = preferences.readingProgression,
            spread = preferences.spread,
            publisherStyles = preferences.publisherStyles,
        )
}
