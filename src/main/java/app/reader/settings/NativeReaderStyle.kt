/*
 * Holds native reader style values in sp, dp and px, built by ReaderSettingsMapper.toNativeStyle.
 */
package app.reader.settings

data class NativeReaderStyle(
    val textSizeSp: Int,
    val lineSpacingExtra: Int,
    val paragraphSpacingDp: Int,
    val letterSpacingPx: Float,
    val horizontalPaddingDp: Int,
    val fontName: String?,
    val textFullJustify: Boolean,
    val pageAnimation: Int,
)
