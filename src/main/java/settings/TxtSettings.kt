/*
 * A read-only view of a TXT navigator's settings that extends Readium's Configurable.Settings, so
 * it can serve as a configurable navigator's settings type. Non-null members such as fontSize,
 * pageMargins, scroll, spread and theme must always hold a value; nullable members may be null.
 */
package settings

import org.readium.r2.navigator.preferences.BackgroundImage
import org.readium.r2.navigator.preferences.Color
import org.readium.r2.navigator.preferences.ColumnCount
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.navigator.preferences.ImageFilter
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.navigator.preferences.Spread
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.util.Language

/** The settings a TXT navigator works with: every preference resolved to the value in force. */
interface TxtSettings : Configurable.Settings {
    val backgroundColor: Color?
    val backgroundImage: BackgroundImage?
    val backgroundImageOpacity: Double?
    val backgroundImageBlurRadius: Double?
    val selectionBackgroundColor: Color?
    val columnCount: ColumnCount
    val fontFamily: FontFamily?
    val fontSize: Double
    val fontWeight: Double?
    val hyphens: Boolean?
    val imageFilter: ImageFilter?
    val language: Language?
    val letterSpacing: Double?
    val ligatures: Boolean?
    val lineHeight: Double?
    val pageMargins: Double
    val paragraphIndent: Double?
    val paragraphSpacing: Double?
    val publisherStyles: Boolean
    val readingProgression: ReadingProgression
    val scroll: Boolean
    val spread: Spread
    val textAlign: TextAlign?
    val textColor: Color?
    val textNormalization: Boolean
    /**
     * This is the Readium Theme whose light, dark and sepia colors ThemeColors defines.
     */
    val theme: Theme
    val typeScale: Double?
    val verticalText: Boolean
    val wordSpacing: Double?
}
