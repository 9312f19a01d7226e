/*
 * Colors, glow blur and opacity pairs, paragraph style and underline geometry read by the TTS
 * highlight drawing functions.
 */
package app.tts2

import com.solviria.reader.nativ.tts.NativeTtsParagraphStyle

data class NativeTtsHighlightStyle(
    val exactColor: Int,
    val rangeColor: Int,
    val glowColor: Int,
    val innerBlur: Float,
    val innerOpacity: Float,
    val outerBlur: Float,
    val outerOpacity: Float,
    val paragraphStyle: NativeTtsParagraphStyle,
    val underlineWidth: Float,
    val underlineOffset: Float,
    val dashLength: Float,
) {
    companion object
}
