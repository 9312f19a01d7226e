// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; Pdfium engine settings, their preferences editor and the engine provider of the PDF navigator.
package org.readium.adapter.pdfium.navigator

import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.pdf.PdfEngineProvider
import org.readium.r2.navigator.preferences.Axis
import org.readium.r2.navigator.preferences.Color
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.DoubleRangePreference
import org.readium.r2.navigator.preferences.EnumPreference
import org.readium.r2.navigator.preferences.EnumPreferenceDelegate
import org.readium.r2.navigator.preferences.Fit
import org.readium.r2.navigator.preferences.Preference
import org.readium.r2.navigator.preferences.PreferenceDelegate
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.RangePreference
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication

/** Settings in force in the Pdfium navigator. */
public data class PdfiumSettings(
    val fit: Fit,
    val pageSpacing: Double,
    val readingProgression: ReadingProgression,
    val scrollAxis: Axis,
) : Configurable.Settings {
    public companion object {
        public fun from(preferences: PdfiumPreferences, metadata: Metadata? = null, defaults: PdfiumDefaults = PdfiumDefaults()): PdfiumSettings =
            PdfiumSettings(
                fit = preferences.fit ?: Fit.WIDTH,
                pageSpacing = preferences.pageSpacing ?: defaults.pageSpacing ?: 16.0,
                readingProgression = preferences.readingProgression ?: defaults.readingProgression
                    ?: metadata?.readingProgression?.let { if (it.value == "rtl") ReadingProgression.RTL else ReadingProgression.LTR }
                    ?: ReadingProgression.LTR,
                scrollAxis = preferences.scrollAxis ?: Axis.VERTICAL,
            )
    }
}

/** Edits Pdfium preferences; each property writes into [preferences]. */
public class PdfiumPreferencesEditor(
    initialPreferences: PdfiumPreferences,
    private val publicationMetadata: Metadata,
    private val defaults: PdfiumDefaults = PdfiumDefaults(),
) : PreferencesEditor<PdfiumPreferences> {

    override var preferences: PdfiumPreferences = initialPreferences
        private set

    private val settings: PdfiumSettings get() = PdfiumSettings.from(preferences, publicationMetadata, defaults)

    override fun clear() { preferences = PdfiumPreferences() }

    public val fit: EnumPreference<Fit> = EnumPreferenceDelegate({ preferences.fit }, { settings.fit }, { true },
        { preferences = preferences.copy(fit = it) }, listOf(Fit.CONTAIN, Fit.WIDTH))
    public val pageSpacing: RangePreference<Double> = DoubleRangePreference({ preferences.pageSpacing }, { settings.pageSpacing }, { true },
        { preferences = preferences.copy(pageSpacing = it) }, 0.0..50.0, 4.0) { "${it.toInt()} dp" }
    public val readingProgression: EnumPreference<ReadingProgression> = EnumPreferenceDelegate({ preferences.readingProgression }, { settings.readingProgression }, { true },
        { preferences = preferences.copy(readingProgression = it) }, ReadingProgression.entries)
    public val scrollAxis: EnumPreference<Axis> = EnumPreferenceDelegate({ preferences.scrollAxis }, { settings.scrollAxis }, { true },
        { preferences = preferences.copy(scrollAxis = it) }, Axis.entries)
    /** Page background behind the rendered PDF pages (white when unset). */
    public val backgroundColor: Preference<Color> = PreferenceDelegate({ preferences.backgroundColor },
        { preferences.backgroundColor ?: Color(android.graphics.Color.WHITE) }, { true }, { preferences = preferences.copy(backgroundColor = it) })
    /** Colour drawn over selected text (none when unset). */
    public val selectionBackgroundColor: Preference<Color> = PreferenceDelegate({ preferences.selectionBackgroundColor },
        { preferences.selectionBackgroundColor ?: Color(android.graphics.Color.TRANSPARENT) }, { true }, { preferences = preferences.copy(selectionBackgroundColor = it) })
}

/** Engine provider of the PDF navigator backed by Pdfium; [password] opens protected files. */
public class PdfiumEngineProvider(
    private val defaults: PdfiumDefaults = PdfiumDefaults(),
    public val password: String? = null,
) : PdfEngineProvider<PdfiumSettings, PdfiumPreferences, PdfiumPreferencesEditor> {

    private data class Overflow(override val readingProgression: ReadingProgression, override val scroll: Boolean) : OverflowableNavigator.Overflow

    override fun computeSettings(metadata: Metadata, preferences: PdfiumPreferences): PdfiumSettings =
        PdfiumSettings.from(preferences, metadata, defaults)

    override fun computeOverflow(settings: PdfiumSettings): OverflowableNavigator.Overflow =
        Overflow(settings.readingProgression, scroll = true)

    override fun createPreferenceEditor(publication: Publication, initialPreferences: PdfiumPreferences): PdfiumPreferencesEditor =
        PdfiumPreferencesEditor(initialPreferences, publication.metadata, defaults)

    override fun createEmptyPreferences(): PdfiumPreferences = PdfiumPreferences()
}
