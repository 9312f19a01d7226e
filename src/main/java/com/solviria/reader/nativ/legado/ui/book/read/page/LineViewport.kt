/*
 * Returns a signed pixel shift that brings a text line back into the visible band, or 0 when it is
 * already inside.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page

import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * 计算当前行重新进入可读区需要移动多少像素。
 *
 * `0` 表示当前行已完整可见。
 */
internal fun computeScrollOffset(
    lineTop: Float,
    lineBottom: Float,
    visibleTop: Float,
    visibleBottom: Float
): Int {
    return when {
        // A line cut off at the top is shifted by the gap rounded up. For example, visibleTop 100
        // and lineTop 90.5 give 10.
        lineTop < visibleTop -> ceil(visibleTop - lineTop).toInt()
        // A line past the bottom is centred in the band: a band of 0..800 and a line of 900..940
        // give 400 - 920 = -520.
        lineBottom > visibleBottom -> ((visibleTop + visibleBottom) / 2f - (lineTop + lineBottom) / 2f).roundToInt()
        else -> 0
    }
}
