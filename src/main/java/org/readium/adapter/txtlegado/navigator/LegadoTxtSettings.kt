/*
 * Holds one complete, immutable snapshot of the reading settings for a text publication. It
 * implements TxtSettings with every property that interface declares, plus two extra feature
 * flags. As a data class it has value equality and copy, so a setting is changed by copying it
 * with new values rather than by mutating it.
 */
package org.readium.adapter.txtlegado.navigator

import kotlinx.serialization.Serializable
import org.readium.r2.navigator.preferences.BackgroundImage
import org.readium.r2.navigator.preferences.ColumnCount
import org.readium.r2.navigator.preferences.ImageFilter
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.navigator.preferences.Spread
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.util.Language
import org.readium.r2.navigator.preferences.Color
import org.readium.r2.navigator.preferences.FontFamily
import settings.TxtSettings

/**
 * Under the default kotlinx.serialization configuration, only fontSize, fontWeight and lineHeight
 * may be missing from decoded input, and each then falls back to 1.0. Every other field must be
 * present, even a nullable one. When encoding, a value that equals its default is left out.
 */
@Serializable
public data class LegadoTxtSettings(
    override val backgroundColor: Color?,
    override val backgroundImage: BackgroundImage?,
    override val backgroundImageOpacity: Double?,
    override val backgroundImageBlurRadius: Double?,
    override val selectionBackgroundColor: Color?,
    override val columnCount: ColumnCount,
    override val fontFamily: FontFamily?,
    override val fontSize: Double = 1.0,
    override val fontWeight: Double? = 1.0,
    override val hyphens: Boolean?,
    override val imageFilter: ImageFilter?,
    override val language: Language?,
    override val letterSpacing: Double?,
    override val ligatures: Boolean?,
    override val lineHeight: Double? = 1.0,
    override val pageMargins: Double,
    override val paragraphIndent: Double?,
    override val paragraphSpacing: Double?,
    override val publisherStyles: Boolean,
    override val readingProgression: ReadingProgression,
    override val scroll: Boolean,
    override val spread: Spread,
    override val textAlign: TextAlign?,
    override val textColor: Color?,
    override val textNormalization: Boolean,
    override val theme: Theme,
    override val typeScale: Double?,
    override val verticalText: Boolean,
    override val wordSpacing: Double?,
    val oneHandedModeSupported: Boolean,
    val clickToPageSupported: Boolean,
) : TxtSettings
