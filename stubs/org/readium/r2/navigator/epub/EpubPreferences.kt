// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; EPUB navigator preferences, the settings resolved from them, and their editor.
package org.readium.r2.navigator.epub

import kotlinx.serialization.Serializable
import org.readium.r2.navigator.preferences.Color
import org.readium.r2.navigator.preferences.ColumnCount
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.DoubleRangePreference
import org.readium.r2.navigator.preferences.EnumPreference
import org.readium.r2.navigator.preferences.EnumPreferenceDelegate
import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.navigator.preferences.ImageFilter
import org.readium.r2.navigator.preferences.Preference
import org.readium.r2.navigator.preferences.PreferenceDelegate
import org.readium.r2.navigator.preferences.PreferencesEditor
import org.readium.r2.navigator.preferences.RangePreference
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.navigator.preferences.Spread
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.epub.EpubLayout
import org.readium.r2.shared.util.Language

/** User preferences of the EPUB navigator; null means unset. [plus] lets non-null values of the other side win. */
@Serializable
public data class EpubPreferences(
    val backgroundColor: Color? = null,
    val columnCount: ColumnCount? = null,
    val fontFamily: FontFamily? = null,
    val fontSize: Double? = null,
    val fontWeight: Double? = null,
    val hyphens: Boolean? = null,
    val imageFilter: ImageFilter? = null,
    val language: Language? = null,
    val letterSpacing: Double? = null,
    val ligatures: Boolean? = null,
    val lineHeight: Double? = null,
    val pageMargins: Double? = null,
    val paragraphIndent: Double? = null,
    val paragraphSpacing: Double? = null,
    val publisherStyles: Boolean? = null,
    val readingProgression: ReadingProgression? = null,
    val scroll: Boolean? = null,
    val spread: Spread? = null,
    val textAlign: TextAlign? = null,
    val textColor: Color? = null,
    val textNormalization: Boolean? = null,
    val theme: Theme? = null,
    val typeScale: Double? = null,
    val verticalText: Boolean? = null,
    val wordSpacing: Double? = null,
    val selectionBackgroundColor: Color? = null,
    val clickToPage: Boolean? = null,
    val oneHandMode: Boolean? = null,
) : Configurable.Preferences<EpubPreferences> {

    override operator fun plus(other: EpubPreferences): EpubPreferences = EpubPreferences(
        backgroundColor = other.backgroundColor ?: backgroundColor,
        columnCount = other.columnCount ?: columnCount,
        fontFamily = other.fontFamily ?: fontFamily,
        fontSize = other.fontSize ?: fontSize,
        fontWeight = other.fontWeight ?: fontWeight,
        hyphens = other.hyphens ?: hyphens,
        imageFilter = other.imageFilter ?: imageFilter,
        language = other.language ?: language,
        letterSpacing = other.letterSpacing ?: letterSpacing,
        ligatures = other.ligatures ?: ligatures,
        lineHeight = other.lineHeight ?: lineHeight,
        pageMargins = other.pageMargins ?: pageMargins,
        paragraphIndent = other.paragraphIndent ?: paragraphIndent,
        paragraphSpacing = other.paragraphSpacing ?: paragraphSpacing,
        publisherStyles = other.publisherStyles ?: publisherStyles,
        readingProgression = other.readingProgression ?: readingProgression,
        scroll = other.scroll ?: scroll,
        spread = other.spread ?: spread,
        textAlign = other.textAlign ?: textAlign,
        textColor = other.textColor ?: textColor,
        textNormalization = other.textNormalization ?: textNormalization,
        theme = other.theme ?: theme,
        typeScale = other.typeScale ?: typeScale,
        verticalText = other.verticalText ?: verticalText,
        wordSpacing = other.wordSpacing ?: wordSpacing,
        selectionBackgroundColor = other.selectionBackgroundColor ?: selectionBackgroundColor,
        clickToPage = other.clickToPage ?: clickToPage,
        oneHandMode = other.oneHandMode ?: oneHandMode,
    )
}

/** Settings in force in the EPUB navigator. */
public data class EpubSettings(
    val backgroundColor: Color?,
    val columnCount: ColumnCount,
    val fontFamily: FontFamily?,
    val fontSize: Double,
    val fontWeight: Double?,
    val hyphens: Boolean?,
    val imageFilter: ImageFilter?,
    val language: Language?,
    val letterSpacing: Double?,
    val ligatures: Boolean?,
    val lineHeight: Double?,
    val pageMargins: Double,
    val paragraphIndent: Double?,
    val paragraphSpacing: Double?,
    val publisherStyles: Boolean,
    val readingProgression: ReadingProgression,
    val scroll: Boolean,
    val spread: Spread,
    val textAlign: TextAlign?,
    val textColor: Color?,
    val textNormalization: Boolean,
    val theme: Theme,
    val typeScale: Double?,
    val verticalText: Boolean,
    val wordSpacing: Double?,
    /** Highlight colour of selected text. */
    val selectionBackgroundColor: Color? = null,
    /** Whether a tap on the page edge turns the page. */
    val clickToPage: Boolean = true,
    /** Whether the one-handed mode is on. */
    val oneHandMode: Boolean = false,
) : Configurable.Settings {

    public companion object {
        /** Resolves [preferences] over [defaults], taking language and progression from [metadata] when unset. */
        public fun from(preferences: EpubPreferences, metadata: Metadata? = null, defaults: EpubPreferences = EpubPreferences()): EpubSettings {
            val p = defaults + preferences
            val language = p.language ?: metadata?.language
            // The verticalText setting below falls back only to false; Readium instead derives it
            // when unset, turning it on for some CJK languages read right to left.
            val rtl = language?.code?.substringBefore('-') in setOf("ar", "fa", "he")
            val progression = p.readingProgression
                ?: metadata?.readingProgression?.let { if (it.value == "rtl") ReadingProgression.RTL else ReadingProgression.LTR }
                ?: if (rtl) ReadingProgression.RTL else ReadingProgression.LTR
            return EpubSettings(
                backgroundColor = p.backgroundColor,
                columnCount = p.columnCount ?: ColumnCount.AUTO,
                fontFamily = p.fontFamily,
                fontSize = p.fontSize ?: 1.0,
                fontWeight = p.fontWeight,
                hyphens = p.hyphens,
                imageFilter = p.imageFilter,
                language = language,
                letterSpacing = p.letterSpacing,
                ligatures = p.ligatures,
                lineHeight = p.lineHeight,
                pageMargins = p.pageMargins ?: 1.0,
                paragraphIndent = p.paragraphIndent,
                paragraphSpacing = p.paragraphSpacing,
                publisherStyles = p.publisherStyles ?: true,
                readingProgression = progression,
                scroll = p.scroll ?: false,
                spread = p.spread ?: Spread.NEVER,
                textAlign = p.textAlign,
                textColor = p.textColor,
                textNormalization = p.textNormalization ?: false,
                theme = p.theme ?: Theme.LIGHT,
                typeScale = p.typeScale,
                verticalText = p.verticalText ?: false,
                wordSpacing = p.wordSpacing,
                selectionBackgroundColor = p.selectionBackgroundColor,
                clickToPage = p.clickToPage ?: true,
                oneHandMode = p.oneHandMode ?: false,
            )
        }
    }
}

/** Edits EPUB preferences; each property writes into [preferences]. */
public class EpubPreferencesEditor(
    initialPreferences: EpubPreferences,
    private val publicationMetadata: Metadata,
    public val layout: EpubLayout,
    private val defaults: EpubPreferences = EpubPreferences(),
) : PreferencesEditor<EpubPreferences> {

    override var preferences: EpubPreferences = initialPreferences
        private set

    private val settings: EpubSettings get() = EpubSettings.from(preferences, publicationMetadata, defaults)

    override fun clear() { preferences = EpubPreferences() }

    /**
     * Whether the preference takes effect depends only on the layout being reflowable here; in
     * Readium, many of these preferences, such as lineHeight or letterSpacing, also need
     * publisherStyles to be off.
     */
    private fun <T> pref(get: (EpubPreferences) -> T?, eff: (EpubSettings) -> T, set: EpubPreferences.(T?) -> EpubPreferences): Preference<T> =
        PreferenceDelegate({ get(preferences) }, { eff(settings) }, { layout == EpubLayout.REFLOWABLE }, { preferences = preferences.set(it) })

    /**
     * Range preferences share the same layout-only test; Readium also requires publisherStyles to
     * be off for the spacing and height ranges.
     */
    private fun range(get: (EpubPreferences) -> Double?, eff: (EpubSettings) -> Double?, default: Double, range: ClosedRange<Double>, step: Double, set: EpubPreferences.(Double?) -> EpubPreferences): RangePreference<Double> =
        DoubleRangePreference({ get(preferences) }, { eff(settings) ?: default }, { layout == EpubLayout.REFLOWABLE }, { preferences = preferences.set(it) }, range, step)

    /**
     * Enum preferences always report that they take effect in this stub; Readium ties columnCount
     * to a reflowable layout without scrolling, and spread to fixed layout.
     */
    private fun <T> enum(values: List<T>, get: (EpubPreferences) -> T?, eff: (EpubSettings) -> T, set: EpubPreferences.(T?) -> EpubPreferences): EnumPreference<T> =
        EnumPreferenceDelegate({ get(preferences) }, { eff(settings) }, { true }, { preferences = preferences.set(it) }, values)

    public val backgroundColor: Preference<Color> = pref({ it.backgroundColor }, { it.backgroundColor ?: Color(it.theme.backgroundColor) }) { copy(backgroundColor = it) }
    public val columnCount: EnumPreference<ColumnCount> = enum(ColumnCount.entries, { it.columnCount }, { it.columnCount }) { copy(columnCount = it) }
    public val fontFamily: Preference<FontFamily?> = pref({ it.fontFamily }, { it.fontFamily }) { copy(fontFamily = it) }
    public val fontSize: RangePreference<Double> = range({ it.fontSize }, { it.fontSize }, 1.0, 0.1..5.0, 0.1) { copy(fontSize = it) }
    public val fontWeight: RangePreference<Double> = range({ it.fontWeight }, { it.fontWeight }, 1.0, 0.0..2.5, 0.25) { copy(fontWeight = it) }
    public val hyphens: Preference<Boolean> = pref({ it.hyphens }, { it.hyphens ?: false }) { copy(hyphens = it) }
    public val imageFilter: EnumPreference<ImageFilter?> = enum(listOf(null) + ImageFilter.entries, { it.imageFilter }, { it.imageFilter }) { copy(imageFilter = it) }
    public val language: Preference<Language?> = pref({ it.language }, { it.language }) { copy(language = it) }
    public val letterSpacing: RangePreference<Double> = range({ it.letterSpacing }, { it.letterSpacing }, 0.0, 0.0..1.0, 0.1) { copy(letterSpacing = it) }
    public val lineHeight: RangePreference<Double> = range({ it.lineHeight }, { it.lineHeight }, 1.2, 1.0..2.0, 0.1) { copy(lineHeight = it) }
    public val pageMargins: RangePreference<Double> = range({ it.pageMargins }, { it.pageMargins }, 1.0, 0.0..4.0, 0.3) { copy(pageMargins = it) }
    public val paragraphIndent: RangePreference<Double> = range({ it.paragraphIndent }, { it.paragraphIndent }, 0.0, 0.0..3.0, 0.2) { copy(paragraphIndent = it) }
    public val paragraphSpacing: RangePreference<Double> = range({ it.paragraphSpacing }, { it.paragraphSpacing }, 0.0, 0.0..2.0, 0.1) { copy(paragraphSpacing = it) }
    public val publisherStyles: Preference<Boolean> = pref({ it.publisherStyles }, { it.publisherStyles }) { copy(publisherStyles = it) }
    public val readingProgression: EnumPreference<ReadingProgression> = enum(ReadingProgression.entries, { it.readingProgression }, { it.readingProgression }) { copy(readingProgression = it) }
    public val scroll: Preference<Boolean> = pref({ it.scroll }, { it.scroll }) { copy(scroll = it) }
    public val spread: EnumPreference<Spread> = enum(Spread.entries, { it.spread }, { it.spread }) { copy(spread = it) }
    public val textAlign: EnumPreference<TextAlign?> = enum(listOf(null) + TextAlign.entries, { it.textAlign }, { it.textAlign }) { copy(textAlign = it) }
    public val textColor: Preference<Color> = pref({ it.textColor }, { it.textColor ?: Color(it.theme.contentColor) }) { copy(textColor = it) }
    public val textNormalization: Preference<Boolean> = pref({ it.textNormalization }, { it.textNormalization }) { copy(textNormalization = it) }
    public val theme: EnumPreference<Theme> = enum(Theme.entries, { it.theme }, { it.theme }) { copy(theme = it) }
    public val typeScale: RangePreference<Double> = range({ it.typeScale }, { it.typeScale }, 1.2, 1.0..2.0, 0.1) { copy(typeScale = it) }
    public val verticalText: Preference<Boolean> = pref({ it.verticalText }, { it.verticalText }) { copy(verticalText = it) }
    public val wordSpacing: RangePreference<Double> = range({ it.wordSpacing }, { it.wordSpacing }, 0.0, 0.0..1.0, 0.1) { copy(wordSpacing = it) }
    /**
     * This preference and the two below it have no counterpart in Readium's EPUB preferences
     * editor.
     */
    public val selectionBackgroundColor: Preference<Color?> = pref({ it.selectionBackgroundColor }, { it.selectionBackgroundColor }) { copy(selectionBackgroundColor = it) }
    public val clickToPage: Preference<Boolean> = pref({ it.clickToPage }, { it.clickToPage }) { copy(clickToPage = it) }
    public val oneHandMode: Preference<Boolean> = pref({ it.oneHandMode }, { it.oneHandMode }) { copy(oneHandMode = it) }
}
