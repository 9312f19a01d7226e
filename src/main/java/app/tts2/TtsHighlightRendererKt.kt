/*
 * Paints text-to-speech highlighting on a Canvas for one line of text columns. drawTtsHighlights
 * draws either background rectangles or underlines for spoken columns, chosen by its backgrounds
 * flag, so a caller runs one pass per kind. drawHighlightedText draws one column's text in the
 * exact color, with up to two glow shadow passes beneath it.
 */
package app.tts2

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.reader.nativ.tts.NativeTtsParagraphStyle
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

// 直接在 Canvas 上绘制 TTS 高亮背景和下划线

/**
 * 直接在 Canvas 上绘制 TTS 高亮背景 or 下划线
 *
 * @param canvas 画布
 * @param columns 本行的所有列
 * @param height 当前行的高度
 * @param baseline 基线位置
 * @param descent 字形下降线距离基线的距离
 * @param backgrounds true=画背景，false=画下划线
 */
fun drawTtsHighlights(
    canvas: Canvas,
    columns: List<TextColumn>,
    height: Float,
    baseline: Float,
    descent: Float,
    backgrounds: Boolean,
) {
    // Index jumps to next after each run, so a merged run is drawn once. For example, three
    // adjacent spoken columns with equal styles become one span from the smallest start to the
    // largest end.
    var index = 0
    while (index < columns.size) {
        var next = index + 1
        val column = columns[index]
        val style = column.ttsDisplayStyle
        // Columns with no style or not being spoken are skipped one at a time.
        if (style == null || !column.isTtsUtterance) {
            index = next
            continue
        }
        var start = column.start
        var end = column.end
        // 合并相邻且样式相同的朗读列
        while (next < columns.size &&
            columns[next].isTtsUtterance &&
            columns[next].ttsDisplayStyle == style
        ) {
            start = min(start, columns[next].start)
            end = max(end, columns[next].end)
            next++
        }
        // A fresh Paint per run keeps stroke, width and dash settings from leaking into the next
        // run.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        when (style.paragraphStyle) {
            NativeTtsParagraphStyle.BACKGROUND -> {
                if (backgrounds) {
                    paint.color = style.rangeColor
                    canvas.drawRect(start, 0f, end, height, paint)
                }
            }

            NativeTtsParagraphStyle.SOLID_UNDERLINE,
            NativeTtsParagraphStyle.DASHED_UNDERLINE -> {
                if (!backgrounds) {
                    paint.color = style.exactColor
                    paint.style = Paint.Style.STROKE
                    paint.strokeWidth = style.underlineWidth
                    if (style.paragraphStyle == NativeTtsParagraphStyle.DASHED_UNDERLINE) {
                        paint.pathEffect = DashPathEffect(floatArrayOf(style.dashLength, style.dashLength), 0f)
                    }
                    // The underline sits half the descent below the baseline plus the offset;
                    // baseline 40, descent 10 and offset 2 give y 47.
                    val y = baseline + descent / 2f + style.underlineOffset
                    val path = Path()
                    path.moveTo(start, y)
                    path.lineTo(end, y)
                    canvas.drawPath(path, paint)
                }
            }

            // NONE draws nothing but still consumes the whole merged run.
            NativeTtsParagraphStyle.NONE -> Unit
        }
        index = next
    }
}

/**
 * 绘制单个列的文本（带高亮效果）
 */
fun drawHighlightedText(
    canvas: Canvas,
    text: String,
    x: Float,
    baseline: Float,
    paint: Paint,
    style: NativeTtsHighlightStyle,
) {
    // The caller's color is restored at the end. The shadow layer is cleared before the glow
    // passes and again after them, so the final crisp text and the returned paint carry no glow.
    val originalColor = paint.color
    paint.color = style.exactColor
    paint.clearShadowLayer()
    // The outer glow is drawn first and the inner glow over it.
    drawShadowedText(style, paint, canvas, text, x, baseline, style.outerBlur, style.outerOpacity)
    drawShadowedText(style, paint, canvas, text, x, baseline, style.innerBlur, style.innerOpacity)
    paint.clearShadowLayer()
    canvas.drawText(text, x, baseline, paint)
    paint.color = originalColor
}

private fun drawShadowedText(
    style: NativeTtsHighlightStyle,
    paint: Paint,
    canvas: Canvas,
    text: String,
    x: Float,
    baseline: Float,
    blur: Float,
    opacity: Float,
) {
    // Opacity is a 0–1 fraction scaled to alpha, so 0.5 gives 128; only the RGB of glowColor is
    // used.
    if (blur <= 0f || opacity <= 0f) return
    paint.setShadowLayer(
        blur,
        0f,
        0f,
        Color.argb(
            (opacity * 255).roundToInt(),
            Color.red(style.glowColor),
            Color.green(style.glowColor),
            Color.blue(style.glowColor),
        ),
    )
    canvas.drawText(text, x, baseline, paint)
}
