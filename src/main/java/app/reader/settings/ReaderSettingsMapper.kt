/*
 * Converts between native reader style units and legacy factors using fixed divisors: 16 for text
 * size and horizontal padding, 8 for line spacing and 10 for paragraph spacing.
 */
package app.reader.settings

import math.NumberRounding

object ReaderSettingsMapper {

    fun textSizeSpToEm(textSizeSp: Int): Double = textSizeSp / 16.0

    fun lineSpacingExtraToMultiplier(lineSpacingExtra: Int): Double = lineSpacingExtra / 8.0

    fun horizontalPaddingToEm(horizontalPaddingDp: Int): Double = horizontalPaddingDp / 16.0

    fun paragraphSpacingToFactor(paragraphSpacingDp: Int): Double = paragraphSpacingDp / 10.0

    /**
     * Font size and line spacing are rounded through NumberRounding, while paragraph spacing and
     * padding are truncated by toInt, so a paragraph factor of 1.27 gives 12 dp.
     */
    fun toNativeStyle(settings: LegacyReaderSettings): NativeReaderStyle = NativeReaderStyle(
        textSizeSp = NumberRounding.roundToInt((settings.fontSizeFactor * 16.0).toFloat()),
        lineSpacingExtra = NumberRounding.roundToInt((settings.lineHeightFactor * 8.0).toFloat()),
        paragraphSpacingDp = (settings.paragraphSpacingFactor * 10.0).toInt(),
        letterSpacingPx = settings.letterSpacing.toFloat(),
        horizontalPaddingDp = (settings.pageMarginFactor * 16.0).toInt(),
        fontName = settings.fontName,
        textFullJustify = settings.textJustified,
        // 滚动模式对应翻页动画 3，否则为 1
        pageAnimation = if (settings.scroll) 3 else 1,
    )

}
