/*
 * Replaces one run of text with a copy of it drawn through drawHighlightedText, which adds a glow
 * around the glyphs. The run keeps its own measured width, so the text around it is laid out as
 * before. The highlight style is built once, when the span is created, and reused on every draw.
 */
package com.solviria.app.reader.widget

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import com.solviria.reader.nativ.tts.NativeTtsParagraphStyle
import app.tts2.NativeTtsHighlightStyle
import app.tts2.drawHighlightedText
import kotlin.math.roundToInt

/**
 * 替换原文的单个词
 * */
internal class CharacterGlowSpan(
    textColor: Int,
    glowParameters: TtsGlowParameters,
    glowColor: Int,
    designPixelScale: Float,
) : ReplacementSpan() {

    /**
     * The blur radii are multiplied by designPixelScale to turn design units into pixels: an inner
     * blur of 4 at a scale of 2.5 gives 10. rangeColor 0, paragraph style NONE and zero underline
     * sizes leave only the exact-colour text and its glow.
     */
    private val style = NativeTtsHighlightStyle(
        exactColor = textColor,
        rangeColor = 0,
        glowColor = glowColor,
        innerBlur = glowParameters.inner.blur * designPixelScale,
        innerOpacity = glowParameters.inner.opacity,
        outerBlur = glowParameters.outer.blur * designPixelScale,
        outerOpacity = glowParameters.outer.opacity,
        paragraphStyle = NativeTtsParagraphStyle.NONE,
        underlineWidth = 0f,
        underlineOffset = 0f,
        dashLength = 0f,
    )

    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fontMetrics: Paint.FontMetricsInt?,
    ): Int {
        // The width is the plain measured width of the run, rounded. fontMetrics is left as it is,
        // so this span does not change the line's height.
        return paint.measureText(text, start, end).roundToInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint,
    ) {
        // The paint is copied, so clearing the shadow and the underline below only affects this
        // draw. The paint the layout passed in keeps its settings for the rest of the text.
        val drawPaint = Paint(paint)
        // Any shadow layer is removed, so the glow is the only halo around the run.
        drawPaint.clearShadowLayer()
        val originUnderline = drawPaint.isUnderlineText
        drawPaint.isUnderlineText = false
        // Only the span's own characters are drawn, starting at x and sitting on the line's
        // baseline y.
        drawHighlightedText(
            canvas = canvas,
            text = text.subSequence(start, end).toString(),
            x = x,
            baseline = y.toFloat(),
            paint = drawPaint,
            style = style,
        )
        drawPaint.isUnderlineText = originUnderline
    }
}
