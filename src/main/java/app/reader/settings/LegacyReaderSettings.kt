/*
 * Holds legacy reader settings as factors, which ReaderSettingsMapper.toNativeStyle converts into
 * a NativeReaderStyle.
 */
package app.reader.settings

data class LegacyReaderSettings(
    val fontName: String?,
    val fontSizeFactor: Double,
    val paragraphSpacingFactor: Double,
    val lineHeightFactor: Double,
    val pageMarginFactor: Double,
    val letterSpacing: Double,
    val textJustified: Boolean,
    val scroll: Boolean,
)
