package org.readium.adapter.txtlegado.navigator

import org.readium.r2.navigator.preferences.Color
import org.readium.r2.navigator.preferences.Preference
import org.readium.r2.navigator.preferences.PreferenceDelegate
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

    /** Page background colour; white when neither the preferences nor the defaults set one. */
    val backgroundColor: Preference<Color> =
        color({ it.backgroundColor }, { it.backgroundColor }, android.graphics.Color.WHITE) { copy(backgroundColor = it) }

    /** Text colour; black when unset. */
    val textColor: Preference<Color> =
        color({ it.textColor }, { it.textColor }, android.graphics.Color.BLACK) { copy(textColor = it) }

    /** Colour drawn behind selected text; the reader's translucent blue when unset. */
    val selectionBackgroundColor: Preference<Color> =
        color({ it.selectionBackgroundColor }, { it.selectionBackgroundColor }, DEFAULT_SELECTION_COLOR) { copy(selectionBackgroundColor = it) }

    private fun color(
        get: (LegadoTxtPreferences) -> Color?,
        effective: (LegadoTxtSettings) -> Color?,
        fallback: Int,
        set: LegadoTxtPreferences.(Color?) -> LegadoTxtPreferences,
    ): Preference<Color> = PreferenceDelegate(
        { get(preferences) },
        { effective(settings) ?: Color(fallback) },
        { true },
        { preferences = preferences.set(it) },
    )

    private companion object {
        const val DEFAULT_SELECTION_COLOR = 0x5533B5E5
    }
}
