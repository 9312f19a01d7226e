/*
 * Extension helpers on TextPaint that give the line height and per-character widths. On API 35 and
 * higher, measureTextWidths adds half the letter spacing to the first and last characters that
 * have a non-zero width.
 */
package app.text

import android.os.Build
import android.text.TextPaint

/**
 * 获取文字高度，高度包括了上下空间
 */
fun TextPaint.getTextHeight(): Float {
    return fontMetrics.run {
        descent - ascent + leading
    }
}

/**
 * 获取每个字符的宽度。
 * API 35 及以上时，在首尾宽度大于 0 的字符上各增加半个字间距。
 */
fun TextPaint.measureTextWidths(text: String, widths: FloatArray) {
    getTextWidths(text, widths)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
    // letterSpacing is in ems, so 0.1 at textSize 20 adds 1 px at each end.
    val spacingHalf = letterSpacing * textSize * 0.5f
    for (i in widths.indices) {
        if (widths[i] > 0f) {
            widths[i] += spacingHalf
            break
        }
    }
    for (i in text.lastIndex downTo 0) {
        if (widths[i] > 0f) {
            widths[i] += spacingHalf
            break
        }
    }
}
