/*
 * Builds the preferences-manager factory for the Legado TXT reader. It gives the shared
 * PreferencesManagerFactory a DataStore, the Legado TXT editor, filter and serializer, and a
 * complete set of default LegadoTxtPreferences. Two lambdas let the base class move the background
 * image and its opacity out of the TXT preferences into a ReaderBackgroundPreferences, and write
 * them back with copy, which leaves every other field unchanged.
 */
package com.solviria.app.reader.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import font.ReaderFontFamily
import org.readium.adapter.txtlegado.navigator.LegadoTxtPreferences
import org.readium.adapter.txtlegado.navigator.LegadoTxtPreferencesEditor
import org.readium.adapter.txtlegado.navigator.LegadoTxtPreferencesFilter
import org.readium.adapter.txtlegado.navigator.LegadoTxtPreferencesSerializer
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.r2.navigator.preferences.TextAlign

/**
 * All defaults are constants except the font family, which ReaderFontFamily.defaultFamily()
 * supplies when the object is built. Line height starts at 1.6, text is justified, and hyphens and
 * publisher styles start off.
 */
class LegadoTxtPreferencesFactory(
    dataStore: DataStore<Preferences>
) : PreferencesManagerFactory<LegadoTxtPreferences>(
    dataStore = dataStore,
    type = EpubPreferences::class,
    preferencesEditor = LegadoTxtPreferencesEditor,
    preferencesFilter = LegadoTxtPreferencesFilter,
    serializer = LegadoTxtPreferencesSerializer(),
    defaultPreferences = LegadoTxtPreferences(
        fontFamily = ReaderFontFamily.defaultFamily(),
        fontSize = 1.0,
        fontWeight = 1.0,
        hyphens = false,
        letterSpacing = 0.0,
        lineHeight = 1.6,
        pageMargins = 1.0,
        paragraphIndent = 1.0,
        paragraphSpacing = 1.0,
        publisherStyles = false,
        textAlign = TextAlign.JUSTIFY,
        wordSpacing = 0.0
    ),
    toReaderBackgroundPreferences = {
        ReaderBackgroundPreferences(
            backgroundImage = it.backgroundImage,
            backgroundImageOpacity = it.backgroundImageOpacity,
        )
    },
    applyReaderBackgroundPreferences = { preferences, readerBackgroundPreferences ->
        preferences.copy(
            backgroundImage = readerBackgroundPreferences.backgroundImage,
            backgroundImageOpacity = readerBackgroundPreferences.backgroundImageOpacity,
        )
    }
)
