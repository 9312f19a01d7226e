/*
 * Turns a set of optional reader preferences into one complete settings object for a text
 * navigator. Each setting is taken from the preferences, then from the defaults, then in some
 * cases from a fixed value. Language and reading progression are resolved together and also
 * consult the publication metadata. Vertical text is derived from those two results, and vertical
 * text in turn forces scrolling on. toSettings is the only entry point and runs these steps in
 * that order. Beyond the metadata and defaults given at construction, nothing is kept between
 * calls.
 */
package org.readium.adapter.txtlegado.navigator

import org.readium.r2.navigator.preferences.ColumnCount
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.navigator.preferences.Spread
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.util.Language

/**
 * Maps [LegadoTxtPreferences] to [LegadoTxtSettings].
 *
 * Most fields resolve from the preferences first, then from [LegadoTxtDefaults],
 * then from a fixed fallback value where one exists.
 */
internal class PreferencesMapper(
    private val metadata: Metadata,
    private val defaults: LegadoTxtDefaults,
) {

    /**
     * Returns language and progression as a pair because the progression may be inferred from
     * whichever language was found. Language falls back from preference to metadata to default and
     * can stay null.
     */
    private fun resolveLanguageAndProgression(
        metadata: Metadata,
        preferences: LegadoTxtPreferences
    ): Pair<Language?, ReadingProgression> {
        val preferenceProgression = preferences.readingProgression
        val preferenceLanguage    = preferences.language
        val metadataLanguage      = metadata.language
        val metadataProgression   = metadata.readingProgression
        val defaultLanguage       = defaults.language
        val defaultProgression    = defaults.readingProgression

        val resolvedLanguage =
            preferenceLanguage
                ?: metadataLanguage
                ?: defaultLanguage

        // An explicit progression preference wins outright. Otherwise the sources are tried in
        // this order: preferred language, metadata progression, metadata language, default
        // progression, default language, and finally LTR. A preferred language outranks the
        // publication's own declared progression. For example, preferring an RTL language while
        // the metadata says LTR yields RTL.
        val resolvedProgression: ReadingProgression =
            preferenceProgression
                ?: when {
                    preferenceLanguage != null -> {
                        if (LanguageUtils.isRtl(preferenceLanguage)) ReadingProgression.RTL
                        else ReadingProgression.LTR
                    }
                    // The metadata uses the shared publication enum, which is a distinct type from
                    // the navigator's ReadingProgression. Each value is therefore mapped by hand.
                    metadataProgression != null -> when (metadataProgression) {
                        org.readium.r2.shared.publication.ReadingProgression.RTL ->
                            ReadingProgression.RTL
                        org.readium.r2.shared.publication.ReadingProgression.LTR ->
                            ReadingProgression.LTR
                    }
                    metadataLanguage != null -> {
                        if (LanguageUtils.isRtl(metadataLanguage)) ReadingProgression.RTL
                        else ReadingProgression.LTR
                    }
                    defaultProgression != null -> defaultProgression
                    defaultLanguage != null -> {
                        if (LanguageUtils.isRtl(defaultLanguage)) ReadingProgression.RTL
                        else ReadingProgression.LTR
                    }
                    else -> ReadingProgression.LTR
                }

        return Pair(resolvedLanguage, resolvedProgression)
    }

    /**
     * With no preference set, vertical text is chosen only when the language is a vertical
     * language and the progression is RTL. For example, a vertical language read LTR gives false,
     * and so does a null language.
     */
    private fun resolveVertical(
        verticalPreference: Boolean?,
        language: Language?,
        readingProgression: ReadingProgression?,
    ): Boolean {
        // An explicit preference is returned as is, so a preferred false turns vertical text off
        // even for a vertical RTL language.
        return if (verticalPreference != null) {
            verticalPreference
        } else when {
            language != null &&
                LanguageUtils.isVerticalLanguage(language) &&
                readingProgression == ReadingProgression.RTL -> true
            else -> false
        }
    }

    /**
     * The pair is destructured so that the same resolved values feed the language and
     * readingProgression fields and also the vertical check. This keeps the three results
     * consistent with one another.
     */
    fun toSettings(preferences: LegadoTxtPreferences): LegadoTxtSettings {
        val (language, readingProgression) = resolveLanguageAndProgression(metadata, preferences)
        val vertical = resolveVertical(
            verticalPreference = preferences.verticalText,
            language           = language,
            readingProgression = readingProgression,
        )

        // Background colour, background image settings, selection colour, font family and text
        // colour are copied straight from the preferences, with no defaults lookup. Theme skips
        // the defaults and falls back directly to LIGHT. Fields with no fixed fallback take
        // whatever the defaults hold when the preference is unset. Scroll becomes true whenever
        // vertical is true, whatever the scroll preference says.
        return LegadoTxtSettings(
            backgroundColor          = preferences.backgroundColor,
            backgroundImage          = preferences.backgroundImage,
            backgroundImageOpacity   = preferences.backgroundImageOpacity,
            backgroundImageBlurRadius = preferences.backgroundImageBlurRadius,
            selectionBackgroundColor = preferences.selectionBackgroundColor,
            // columnCount: default AUTO
            columnCount              = preferences.columnCount
                                        ?: defaults.columnCount
                                        ?: ColumnCount.AUTO,
            fontFamily               = preferences.fontFamily,
            // fontSize: default 1.0
            fontSize                 = preferences.fontSize
                                        ?: defaults.fontSize
                                        ?: 1.0,
            fontWeight               = preferences.fontWeight
                                        ?: defaults.fontWeight,
            hyphens                  = preferences.hyphens
                                        ?: defaults.hyphens,
            imageFilter              = preferences.imageFilter
                                        ?: defaults.imageFilter,
            language                 = language,
            letterSpacing            = preferences.letterSpacing
                                        ?: defaults.letterSpacing,
            ligatures                = preferences.ligatures
                                        ?: defaults.ligatures,
            lineHeight               = preferences.lineHeight
                                        ?: defaults.lineHeight,
            // pageMargins: default 1.0
            pageMargins              = preferences.pageMargins
                                        ?: defaults.pageMargins
                                        ?: 1.0,
            paragraphIndent          = preferences.paragraphIndent
                                        ?: defaults.paragraphIndent,
            paragraphSpacing         = preferences.paragraphSpacing
                                        ?: defaults.paragraphSpacing,
            // publisherStyles: default true
            publisherStyles          = preferences.publisherStyles
                                        ?: defaults.publisherStyles
                                        ?: true,
            readingProgression       = readingProgression,
            scroll                   = vertical || (preferences.scroll ?: defaults.scroll ?: false),
            // spread: default NEVER
            spread                   = preferences.spread
                                        ?: defaults.spread
                                        ?: Spread.NEVER,
            textAlign                = preferences.textAlign
                                        ?: defaults.textAlign,
            textColor                = preferences.textColor,
            // textNormalization: default false
            textNormalization        = preferences.textNormalization
                                        ?: defaults.textNormalization
                                        ?: false,
            theme                    = preferences.theme ?: Theme.LIGHT,
            typeScale                = preferences.typeScale
                                        ?: defaults.typeScale,
            verticalText             = vertical,
            wordSpacing              = preferences.wordSpacing
                                        ?: defaults.wordSpacing,
            // oneHandedModeSupported: default false
            oneHandedModeSupported   = preferences.oneHandedModeSupported
                                        ?: defaults.oneHandedModeSupported
                                        ?: false,
            // clickToPageSupported: default true
            clickToPageSupported     = preferences.clickToPageSupported
                                        ?: defaults.clickToPageSupported
                                        ?: true,
        )
    }
}
