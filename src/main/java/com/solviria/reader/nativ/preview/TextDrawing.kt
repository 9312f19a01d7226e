package com.solviria.reader.nativ.preview

import android.graphics.Canvas
import android.graphics.Paint
import app.tts2.NativeTtsHighlightStyle

/**
 * Draws [text] at ([x], [baseline]) with [paint] (its letter spacing included). With a read-aloud
 * [ttsStyle] the text first gets a glow in the style's colour, then is drawn over it.
 */
fun drawTextWithSpacing(
    canvas: Canvas,
    text: String,
    x: Float,
    baseline: Float,
    paint: Paint,
    ttsStyle: NativeTtsHighlightStyle?,
) {
    if (ttsStyle != null && ttsStyle.outerBlur > 0f) {
        val color = paint.color
        paint.setShadowLayer(ttsStyle.outerBlur, 0f, 0f, ttsStyle.glowColor)
        canvas.drawText(text, x, baseline, paint)
        paint.clearShadowLayer()
        paint.color = color
    }
    canvas.drawText(text, x, baseline, paint)
}
