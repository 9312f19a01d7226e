package org.readium.adapter.txtlegado.navigator

import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.shared.publication.Metadata

/**
 * Edits the TXT preferences of one publication: starts from [initialPreferences]; [settings] are
 * what they resolve to for the publication's [metadata] with [defaults].
 */
class LegadoTxtNavigatorInput(
    initialPreferences: LegadoTxtPreferences,
    private val metadata: Metadata,
    private val defaults: LegadoTxtDefaults,
) : PreferencesEditor<LegadoTxtPreferences> {

    override var preferences: LegadoTxtPreferences = initialPreferences
        private set

    val settings: LegadoTxtSettings get() = PreferencesMapper(metadata, defaults).toSettings(preferences)

    override fun clear() {
        preferences = LegadoTxtPreferences()
    }
}
