/*
 * Declares the nullable preference values of a text navigator and a check that rejects
 * out-of-range numbers. checkPreferences walks the Double-valued properties in a fixed order. At
 * the first value out of range it throws IllegalArgumentException naming the property and its
 * value. Null values pass every check, and colors, enums, booleans and the language are not
 * checked.
 */
package textprefs

import org.readium.r2.navigator.preferences.BackgroundImage
import org.readium.r2.navigator.preferences.Color
import org.readium.r2.navigator.preferences.ColumnCount
import org.readium.r2.navigator.preferences.FontFamily
import org.readium.r2.navigator.preferences.ImageFilter
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.navigator.preferences.Spread
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.navigator.preferences.Theme
import org.readium.r2.shared.util.Language

/** A text navigator's preferences; null means "not set", so the default or the publication decides. */
interface TextPreferences {
    val backgroundColor: Color?
    val backgroundImage: BackgroundImage?
    val backgroundImageOpacity: Double?
    val backgroundImageBlurRadius: Double?
    val selectionBackgroundColor: Color?
    val columnCount: ColumnCount?
    val fontFamily: FontFamily?
    val fontSize: Double?
    val fontWeight: Double?
    val hyphens: Boolean?
    val imageFilter: ImageFilter?
    val language: Language?
    val letterSpacing: Double?
    val ligatures: Boolean?
    val lineHeight: Double?
    val pageMargins: Double?
    val paragraphIndent: Double?
    val paragraphSpacing: Double?
    val publisherStyles: Boolean?
    val readingProgression: ReadingProgression?
    val scroll: Boolean?
    val spread: Spread?
    val textAlign: TextAlign?
    val textColor: Color?
    val textNormalization: Boolean?
    val theme: Theme?
    val typeScale: Double?
    val verticalText: Boolean?
    val wordSpacing: Double?
    val oneHandedModeSupported: Boolean?
    val clickToPageSupported: Boolean?
}

/**
 * Rejects values no layout can use: negative sizes and spacings, a font weight outside
 * 0.0..2.5, an opacity outside 0..1, a negative blur radius.
 */
fun checkPreferences(preferences: TextPreferences) {
    // The !! is needed because properties of an interface cannot be smart-cast after the null
    // test.
    with(preferences) {
        // Zero is accepted and -1.0 throws; NaN also fails, since comparisons with NaN are false.
        require(fontSize == null || fontSize!! >= 0.0) { "fontSize must be >= 0: $fontSize" }
        // The range is inclusive: 0.0 and 2.5 pass, 2.6 throws.
        require(fontWeight == null || fontWeight!! in 0.0..2.5) { "fontWeight must be in 0.0..2.5: $fontWeight" }
        require(letterSpacing == null || letterSpacing!! >= 0.0) { "letterSpacing must be >= 0: $letterSpacing" }
        require(wordSpacing == null || wordSpacing!! >= 0.0) { "wordSpacing must be >= 0: $wordSpacing" }
        require(pageMargins == null || pageMargins!! >= 0.0) { "pageMargins must be >= 0: $pageMargins" }
        require(paragraphSpacing == null || paragraphSpacing!! >= 0.0) { "paragraphSpacing must be >= 0: $paragraphSpacing" }
        require(paragraphIndent == null || paragraphIndent!! >= 0.0) { "paragraphIndent must be >= 0: $paragraphIndent" }
        require(lineHeight == null || lineHeight!! >= 0.0) { "lineHeight must be >= 0: $lineHeight" }
        require(typeScale == null || typeScale!! >= 0.0) { "typeScale must be >= 0: $typeScale" }
        // Opacity 0.0 and 1.0 both pass; 1.2 or -0.1 throws.
        require(backgroundImageOpacity == null || backgroundImageOpacity!! in 0.0..1.0) {
            "backgroundImageOpacity must be in 0..1: $backgroundImageOpacity"
        }
        // A radius of 0.0 passes, so an unblurred background image is allowed.
        require(backgroundImageBlurRadius == null || backgroundImageBlurRadius!! >= 0.0) {
            "backgroundImageBlurRadius must be >= 0: $backgroundImageBlurRadius"
        }
    }
}
