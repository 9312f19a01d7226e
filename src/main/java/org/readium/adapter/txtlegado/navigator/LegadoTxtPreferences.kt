/*
 * Holds one optional, serializable set of reading settings for this text navigator, where a null
 * field means the setting is not given. Each new instance is passed to checkPreferences from its
 * initializer. The plus operator hands off to combine, which builds a fresh instance by laying
 * another set over this one field by field. Because every merged result is newly constructed, it
 * goes through checkPreferences too.
 */
package org.readium.adapter.txtlegado.navigator

import org.readium.r2.navigator.preferences.Color
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.FontFamily
import textprefs.TextPreferences
import textprefs.checkPreferences
import kotlinx.serialization.Serializable
import org.readium.r2.navigator.preferences.BackgroundImage
import org.readium.r2.navigator.preferences.ColumnCount
import org.readium.r2.navigator.preferences.ImageFilter
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.navigator.preferences.Spread
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.util.Language

/**
 * Every property defaults to null, so LegadoTxtPreferences() is an empty set that changes nothing
 * when merged on either side. The two flags after the blank line are carried and merged the same
 * way as the rest.
 */
@Serializable
data class LegadoTxtPreferences(
    override val backgroundColor: Color? = null,
    override val backgroundImage: BackgroundImage? = null,
    override val backgroundImageOpacity: Double? = null,
    override val backgroundImageBlurRadius: Double? = null,
    override val selectionBackgroundColor: Color? = null,
    override val columnCount: ColumnCount? = null,
    override val fontFamily: FontFamily? = null,
    override val fontSize: Double? = null,
    override val fontWeight: Double? = null,
    override val hyphens: Boolean? = null,
    override val imageFilter: ImageFilter? = null,
    override val language: Language? = null,
    override val letterSpacing: Double? = null,
    override val ligatures: Boolean? = null,
    override val lineHeight: Double? = null,
    override val pageMargins: Double? = null,
    override val paragraphIndent: Double? = null,
    override val paragraphSpacing: Double? = null,
    override val publisherStyles: Boolean? = null,
    override val readingProgression: ReadingProgression? = null,
    override val scroll: Boolean? = null,
    override val spread: Spread? = null,
    override val textAlign: TextAlign? = null,
    override val textColor: Color? = null,
    override val textNormalization: Boolean? = null,
    override val theme: Theme? = null,
    override val typeScale: Double? = null,
    override val verticalText: Boolean? = null,
    override val wordSpacing: Double? = null,

    override val oneHandedModeSupported: Boolean? = null,
    override val clickToPageSupported: Boolean? = null
) : TextPreferences, Configurable.Preferences<LegadoTxtPreferences>
{

    init {
        // The initializer runs for the primary constructor, so it also runs for copy() and for
        // every combine result. If this call throws, no instance is produced.
        checkPreferences(this)
    }

    // Lets callers write a + b, which gives the same result as a.combine(b): values from b win
    // wherever b sets them.
    override fun plus(other: LegadoTxtPreferences): LegadoTxtPreferences = combine(other)

    // Uses elvis per field. For example, with this = (fontSize 1.2, lineHeight 1.5) and other =
    // (fontSize 1.4, lineHeight null), the result is fontSize 1.4 and lineHeight 1.5. A null in
    // other never clears a value held here, so merging cannot reset a field to unset. A property
    // missing from this argument list falls back to its default and comes out null in every merged
    // result.
    fun combine(other: LegadoTxtPreferences) = LegadoTxtPreferences(
        backgroundColor = other.backgroundColor ?: this.backgroundColor,
        backgroundImage = other.backgroundImage ?: this.backgroundImage,
        backgroundImageOpacity = other.backgroundImageOpacity ?: this.backgroundImageOpacity,
        backgroundImageBlurRadius = other.backgroundImageBlurRadius ?: this.backgroundImageBlurRadius,
        selectionBackgroundColor = other.selectionBackgroundColor ?: this.selectionBackgroundColor,
        columnCount = other.columnCount ?: this.columnCount,
        fontFamily = other.fontFamily ?: this.fontFamily,
        fontSize = other.fontSize ?: this.fontSize,
        fontWeight= other.fontWeight ?: this.fontWeight,
        hyphens = other.hyphens ?: this.hyphens,
        imageFilter = other.imageFilter ?: this.imageFilter,
        language = other.language ?: this.language,
        letterSpacing = other.letterSpacing ?: this.letterSpacing,
        ligatures = other.ligatures ?: this.ligatures,
        lineHeight = other.lineHeight ?: this.lineHeight,
        pageMargins = other.pageMargins ?: this.pageMargins,
        paragraphIndent = other.paragraphIndent ?: this.paragraphIndent,
        paragraphSpacing = other.paragraphSpacing ?: this.paragraphSpacing,
        publisherStyles = other.publisherStyles ?: this.publisherStyles,
        readingProgression = other.readingProgression ?: this.readingProgression,
        scroll = other.scroll ?: this.scroll,
        spread = other.spread ?: this.spread,
        textAlign = other.textAlign ?: this.textAlign,
        textColor = other.textColor ?: this.textColor,
        textNormalization = other.textNormalization ?: this.textNormalization,
        theme = other.theme ?: this.theme,
        typeScale = other.typeScale ?: this.typeScale,
        verticalText = other.verticalText ?: this.verticalText,
        wordSpacing = other.wordSpacing ?: this.wordSpacing,
        oneHandedModeSupported = other.oneHandedModeSupported ?: this.oneHandedModeSupported,
        clickToPageSupported = other.clickToPageSupported ?: this.clickToPageSupported,
    )

}
