/*
 * Draws a preview of text with read-aloud highlighting. setText stores the text and layout style
 * and clears the cached width, so the next onMeasure runs layoutLines, which breaks the text into
 * Line records and sets contentHeight. setHighlight only stores ranges and redraws, with no new
 * layout. onDraw reads lines, paints the sentence mark for each line, then draws every character
 * on its own so that justification gaps and the colour of the word being read apply per character.
 */
package com.solviria.reader.nativ.preview

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import app.tts2.NativeTtsHighlightStyle
import com.solviria.reader.nativ.tts.NativeTtsParagraphStyle

/**
 * Preview of read-aloud highlighting as the native reader draws it: the text laid out with a
 * [PreviewLayoutStyle], the sentence being read marked (background or solid/dashed underline, per
 * [NativeTtsHighlightStyle.paragraphStyle]) and the word being read drawn in the exact colour with
 * its glow.
 */
class NativeTextPreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    /** One laid-out line: text[start, end) drawn from [x] on [baseline]; [gap] px after each character. */
    private class Line(val start: Int, val end: Int, val x: Float, val top: Float, val baseline: Float, val bottom: Float, val gap: Float)

    private var text: String = ""
    private var layoutStyle: PreviewLayoutStyle? = null
    private var highlightRange: IntRange? = null
    private var followRange: IntRange? = null
    private var highlightStyle: NativeTtsHighlightStyle? = null
    private var lines: List<Line> = emptyList()
    private var contentHeight = 0f
    /**
     * -1 means not laid out yet; layoutLines skips the work when asked again for this same width.
     */
    private var laidOutWidth = -1
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markPath = Path()

    fun setText(text: String, layoutStyle: PreviewLayoutStyle) {
        this.text = text
        this.layoutStyle = layoutStyle
        // Without this reset, a new text at an unchanged width would keep the old lines.
        laidOutWidth = -1
        requestLayout()
        invalidate()
    }

    fun setHighlight(highlightRange: IntRange?, followRange: IntRange?, style: NativeTtsHighlightStyle) {
        this.highlightRange = highlightRange
        this.followRange = followRange
        this.highlightStyle = style
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val style = layoutStyle
        // Used only when the parent leaves the width unspecified: layoutWidth 300 with 16 px
        // padding on each side asks for 332; no layoutWidth falls back to suggestedMinimumWidth.
        val wanted = (style?.layoutWidth ?: 0).takeIf { it > 0 }?.plus(paddingLeft + paddingRight) ?: suggestedMinimumWidth
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) wanted
        else MeasureSpec.getSize(widthMeasureSpec)
        layoutLines(width)
        val height = (contentHeight + paddingTop + paddingBottom).toInt()
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    private fun layoutLines(viewWidth: Int) {
        if (viewWidth == laidOutWidth) return
        laidOutWidth = viewWidth
        val style = layoutStyle ?: run { lines = emptyList(); contentHeight = 0f; return }
        val paint = style.paint
        var maxWidth = (viewWidth - paddingLeft - paddingRight).toFloat()
        if (style.layoutWidth > 0) maxWidth = minOf(maxWidth, style.layoutWidth.toFloat())
        // At least 1 px, so breakText always has room to work with.
        maxWidth = maxWidth.coerceAtLeast(1f)
        val fm = paint.fontMetrics
        val textHeight = fm.descent - fm.ascent
        val indent = if (style.paragraphIndent.isNotEmpty()) style.indentWidth else 0f
        val out = ArrayList<Line>()
        var y = 0f
        var paragraphStart = 0
        // Uses <= so an empty text, or one ending in a newline, still gets an empty final
        // paragraph; the loop stops at length + 1.
        while (paragraphStart <= text.length) {
            val paragraphEnd = text.indexOf('\n', paragraphStart).let { if (it < 0) text.length else it }
            var start = paragraphStart
            do {
                val x = if (start == paragraphStart) indent else 0f
                val available = (maxWidth - x).coerceAtLeast(1f)
                // At least one character per line even when it is wider than the space, so the
                // loop always advances; then capped at the paragraph end (an empty paragraph gives
                // one empty line).
                var end = start + paint.breakText(text, start, paragraphEnd, true, available, null).coerceAtLeast(1)
                end = end.coerceAtMost(paragraphEnd)
                if (end < paragraphEnd) end = adjustBreak(start, end, style.useZhLayout)
                val lastOfParagraph = end >= paragraphEnd
                // Spreads the leftover width over the gaps between characters: 200 px available,
                // 11 chars measuring 180 px gives 20 / 10 = 2 px. The last line of a paragraph is
                // never stretched.
                val gap = if (style.fullJustify && !lastOfParagraph && end - start > 1) {
                    ((available - paint.measureText(text, start, end)) / (end - start - 1)).coerceAtLeast(0f)
                } else 0f
                // The ascent is negative, so the baseline lies below the line top.
                out += Line(start, end, x, y, y - fm.ascent, y + textHeight, gap)
                y += textHeight + style.lineSpacingExtra
                start = end
                // Spaces that ended the line are not carried to the next one.
                while (start < paragraphEnd && text[start] == ' ') start++
            } while (start < paragraphEnd)
            y += style.paragraphSpacing
            paragraphStart = paragraphEnd + 1
        }
        lines = out
        // Removes the line and paragraph spacing added after the last line.
        contentHeight = (y - style.lineSpacingExtra - style.paragraphSpacing).coerceAtLeast(0f)
    }

    /** Moves a break back to a space (word layout) or off a closing punctuation mark (CJK layout). */
    private fun adjustBreak(start: Int, end: Int, zhLayout: Boolean): Int {
        if (zhLayout) {
            // When the next line would start with closing punctuation, the line gives up its last
            // character so the mark is not alone at a line start; the line keeps at least one
            // character.
            return if (end - 1 > start && text[end] in CLOSING_PUNCTUATION) end - 1 else end
        }
        // A space at the break is skipped by the caller, so the break stands.
        if (text[end] == ' ' || text[end - 1] == ' ') return end
        val space = text.lastIndexOf(' ', end - 1)
        // Breaks after the last space in the line ("hello wo|rld" becomes "hello |world"); a
        // single word longer than the line keeps the mid-word break.
        return if (space > start) space + 1 else end
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val style = layoutStyle ?: return
        val paint = style.paint
        val spare = height - paddingTop - paddingBottom - contentHeight
        val lineShift = if (style.textBottomJustify && lines.size > 1 && spare > 0f) spare / (lines.size - 1) else 0f
        canvas.save()
        canvas.translate(paddingLeft.toFloat(), paddingTop.toFloat())
        val ttsStyle = highlightStyle
        lines.forEachIndexed { index, line ->
            val shift = index * lineShift
            if (ttsStyle != null) drawSentenceMark(canvas, line, shift, paint, ttsStyle)
            for (i in line.start until line.end) {
                // The x position is the width of the preceding characters plus one gap for each of
                // them, which matches how the justify gap was worked out.
                val x = line.x + paint.measureText(text, line.start, i) + (i - line.start) * line.gap
                val following = followRange?.contains(i) == true && ttsStyle != null
                // The paint is the style's shared paint, so its colour is restored after each
                // character.
                val color = paint.color
                if (following) paint.color = ttsStyle!!.exactColor
                drawTextWithSpacing(canvas, text[i].toString(), x, line.baseline + shift, paint, if (following) ttsStyle else null)
                paint.color = color
            }
        }
        canvas.restore()
    }

    private fun drawSentenceMark(canvas: Canvas, line: Line, shift: Float, paint: Paint, style: NativeTtsHighlightStyle) {
        val range = highlightRange ?: return
        val from = maxOf(range.first, line.start)
        // The range is inclusive, so its last index + 1 gives the exclusive end, clipped to this
        // line.
        val to = minOf(range.last + 1, line.end)
        if (from >= to) return
        val left = line.x + paint.measureText(text, line.start, from) + (from - line.start) * line.gap
        // The last marked character has no gap after it, so one gap fewer is counted than at the
        // left edge.
        val right = line.x + paint.measureText(text, line.start, to) + (to - line.start - 1) * line.gap
        // markPaint is reused, so a dash effect left by an earlier dashed underline is cleared
        // first.
        markPaint.pathEffect = null
        when (style.paragraphStyle) {
            NativeTtsParagraphStyle.NONE -> Unit
            NativeTtsParagraphStyle.BACKGROUND -> {
                markPaint.style = Paint.Style.FILL
                // The background uses rangeColor; underlines use exactColor.
                markPaint.color = style.rangeColor
                canvas.drawRect(left, line.top + shift, right, line.bottom + shift, markPaint)
            }
            NativeTtsParagraphStyle.SOLID_UNDERLINE, NativeTtsParagraphStyle.DASHED_UNDERLINE -> {
                markPaint.style = Paint.Style.STROKE
                markPaint.strokeWidth = style.underlineWidth
                markPaint.color = style.exactColor
                if (style.paragraphStyle == NativeTtsParagraphStyle.DASHED_UNDERLINE && style.dashLength > 0f) {
                    markPaint.pathEffect = DashPathEffect(floatArrayOf(style.dashLength, style.dashLength), 0f)
                }
                val y = line.bottom + shift + style.underlineOffset
                markPath.reset()
                markPath.moveTo(left, y)
                markPath.lineTo(right, y)
                canvas.drawPath(markPath, markPaint)
            }
        }
    }

    private companion object {
        /**
         * Characters that CJK layout keeps from starting a line.
         */
        const val CLOSING_PUNCTUATION = "，。！？；：、）》」』”’,.!?;:)"
    }
}
