/*
 * Resolves colors for, and draws, one character column of a laid-out page line, plus its ruby
 * annotation. Flag setters keep per-line counters on the owning TextLine, and most of them also
 * invalidate it, so textLine must be assigned before any flag is set. draw copies the shared title
 * or content paint from a pool. drawWithPaint then layers, in order, the search tint, inline
 * background, borders, the text with its paragraph and inline font changes, underlines, strike,
 * overline, the highlight stroke and the selection overlay. All y values are relative to the line
 * top, and the text's paint changes are reverted before the decorations are drawn.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page.entities.column

import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import androidx.annotation.Keep
import app.color.InlineStyleRange
import app.reader.engine.ReaderEngineState
import app.tts2.NativeTtsHighlightStyle as TtsHighlightStyle
import com.solviria.reader.nativ.css.FontStyle
import com.solviria.reader.nativ.css.FontVariant
import com.solviria.reader.nativ.css.VerticalAlign
import com.solviria.reader.nativ.css.override.Theme
import com.solviria.reader.nativ.legado.ui.book.read.page.ContentTextView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.resolveParagraphBackgroundColor
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.rubyAnnotationBaseline
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.rubyAnnotationTextSize
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.link.LinkType
import com.solviria.reader.nativ.preview.drawTextWithSpacing
import java.util.Locale
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import pool.PaintPool
import reader.style.ReadableColorResolver
import reader.style.ThemePalettes
import style.RubyAnnotation

// `code` inlines take the theme palette's text color; other inlines keep their own color.
internal fun resolveInlineTextColor(inline: InlineStyleRange, theme: Theme): Int? =
    if (inline.isCode) ThemePalettes.paletteFor(theme).textColor else inline.colorInt

/**
 * Code inlines use the palette's code background; other inlines keep their own background color,
 * which may be null.
 */
internal fun resolveInlineBackgroundColor(
    inline: InlineStyleRange,
    theme: Theme,
): Int? = if (inline.isCode) ThemePalettes.paletteFor(theme).codeBg else inline.backgroundColorInt

/** Read-aloud and search highlights use the accent color. Otherwise the link, inline or paragraph
 *  color is chosen and made readable against the inline background, or the paragraph background
 *  when there is none. */
internal fun resolveTextColumnColor(
    isReadAloud: Boolean,
    isSearchResult: Boolean,
    isLink: Boolean,
    inlineColor: Int?,
    colorInherit: Boolean,
    paragraphColor: Int?,
    textColor: Int,
    linkColor: Int,
    accentColor: Int,
    paragraphBackground: Int? = null,
    inlineBackground: Int? = null,
): Int {
    // Highlight states win over every other rule and skip the contrast step. Otherwise a link
    // keeps the link color even when its inline has its own color.
    if (isReadAloud || isSearchResult) return accentColor
    val color = when {
        isLink -> linkColor
        inlineColor != null -> ReadableColorResolver.resolveParagraphColor(inlineColor, textColor)
        colorInherit -> textColor
        else -> ReadableColorResolver.resolveParagraphColor(paragraphColor, textColor)
    }
    // Contrast is checked against the inline background first; the paragraph background is used
    // only when the inline has none.
    return ReadableColorResolver.ensureContrast(color, inlineBackground ?: paragraphBackground)
}

/**
 * 文字列。
 */
@Keep
data class TextColumn(
    override var start: Float,
    override var end: Float,
    val charData: String
) : BaseColumn {

    /**
     * The flag setters below update counters on whichever line is assigned at that moment. Flags
     * set before the owning line is assigned count on the empty line, and reassigning textLine
     * does not move counts already made.
     */
    override var textLine: TextLine = TextLine.emptyTextLine

    /**
     * 此字符在章节中的位置，用于匹配 ruby 批注区间；未赋值时为 -1。
     */
    var chapterPos: Int = -1

    /**
     * 行内样式；赋值时维护 [TextLine.inlineStyleColumnCount] 计数。
     */
    var inlineStyle: InlineStyleRange? = null
        set(value) {
            // Only a change from null to non-null, or back, alters the count; swapping one style
            // for another keeps it. This setter does not invalidate the line.
            if ((field != null) != (value != null)) {
                textLine.inlineStyleColumnCount =
                    if (value != null) textLine.inlineStyleColumnCount + 1
                    else textLine.inlineStyleColumnCount - 1
            }
            field = value
        }

    /**
     * 标记此列是否为链接文本，用于在绘制时添加下划线。
     * 赋值时自动维护 [TextLine.linkColumnCount] 计数器。
     */
    var isLink: Boolean = false
        set(value) {
            // Changes the link count without invalidating the line, unlike the search, TTS,
            // selection and highlight setters.
            if (field != value) {
                if (value) {
                    textLine.linkColumnCount++
                } else {
                    textLine.linkColumnCount--
                }
            }
            field = value
        }

    /**
     * 行内样式区间的左边缘列：绘制背景/边框时向左外扩，并允许圆角。
     */
    var isInlineEdgeLeft: Boolean = false

    /**
     * 行内样式区间的右边缘列：绘制背景/边框时向右外扩，并允许圆角。
     */
    var isInlineEdgeRight: Boolean = false

    /**
     * 链接的原始 href。
     */
    var linkRawHref: String? = null

    /**
     * A link with no type, or a footnote popup, gets no automatic underline in drawWithPaint.
     */
    var linkType: LinkType? = null

    /**
     * 高亮划线颜色。
     */
    var highlightTint: Int = 0

    var isSyntheticIndent: Boolean = false

    /**
     * 标记此列是否为搜索结果，用于在绘制时高亮显示。
     * 赋值时自动维护 [TextLine.searchResultColumnCount] 计数器。
     */
    var isSearchResult: Boolean = false
        set(value) {
            if (field != value) {
                // Runs only on a real change, so setting the same value again leaves both the line
                // and the counter untouched.
                textLine.invalidate()
                if (value) {
                    textLine.searchResultColumnCount++
                } else {
                    textLine.searchResultColumnCount--
                }
            }
            field = value
        }

    /**
     * TTS 朗读整句命中标记；赋值时维护 [TextLine.ttsColumnCount] 计数。
     */
    var isTtsUtterance: Boolean = false
        set(value) {
            if (field != value) {
                textLine.invalidate()
                // Utterance and token marks share ttsColumnCount, so a column marked both ways
                // counts twice and needs both flags cleared to drop out.
                if (value) textLine.ttsColumnCount++ else textLine.ttsColumnCount--
                field = value
            }
        }

    /**
     * TTS 朗读当前词命中标记；命中时按 [ttsDisplayStyle] 绘制文字。
     */
    var isTtsToken: Boolean = false
        set(value) {
            if (field != value) {
                textLine.invalidate()
                if (value) textLine.ttsColumnCount++ else textLine.ttsColumnCount--
                field = value
            }
        }

    /**
     * 该列属于 token 区间时的选色。
     */
    var ttsTokenTint: Int = 0
    var ttsUtteranceTint: Int = 0
    /**
     * Passed to the text drawing routine only while isTtsToken is true.
     */
    var ttsDisplayStyle: TtsHighlightStyle? = null

    var selected: Boolean = false
        set(value) {
            if (field != value) {
                // Selection keeps no counter; it only invalidates the line, and it is painted last
                // with the view's selected paint.
                textLine.invalidate()
            }
            field = value
        }

    /**
     * 批注划线标记；赋值时维护 [TextLine.highlightDecorationColumnCount] 计数。
     */
    var isHighlightDecoration: Boolean = false
        set(value) {
            if (field != value) {
                textLine.invalidate()
                if (value) textLine.highlightDecorationColumnCount++
                else textLine.highlightDecorationColumnCount--
            }
            field = value
        }

    /**
     * 为 true 时批注划线绘制为虚线。
     */
    var isHighlightNote: Boolean = false

    /**
     * 命中批注装饰的 id。
     */
    var highlightDecorationId: String? = null

    /**
     * The shared paint is copied into a pooled paint, so the size, typeface and style changes in
     * drawWithPaint never touch ChapterProvider's paints. The finally block returns the copy to
     * the pool even if drawing throws.
     */
    override fun draw(view: ContentTextView, canvas: Canvas) {
        val textPaint = (if (textLine.isTitle) ChapterProvider.titlePaint else ChapterProvider.contentPaint)
        // 从画笔池取出副本绘制，用毕归还
        val pooledPaint = PaintPool.obtain()
        pooledPaint.set(textPaint)
        try {
            drawWithPaint(view, canvas, pooledPaint)
        } finally {
            PaintPool.release(pooledPaint)
        }
    }

    private fun drawWithPaint(
        view: ContentTextView,
        canvas: Canvas,
        textPaint: Paint
    ) {
        val inline = inlineStyle
        val currentTheme = ReaderEngineState.theme
        // The palette's code color serves both as the accent for read-aloud and search text and as
        // the inline background value to ignore.
        val colorRed = ThemePalettes.paletteFor(currentTheme).codeColor

        // 参与文字颜色决议的段落背景色与行内背景色；行内背景色与该主题色相同时忽略
        val paraBgForText = textLine.paragraphStyle?.let { resolveParagraphBackgroundColor(it, currentTheme) }
        // Code inlines never contribute an inline background here. They therefore draw no
        // background rectangle below, and their text is contrasted against the paragraph
        // background.
        val inlineBgForText = inline?.takeUnless { it.isCode }
            ?.let { resolveInlineBackgroundColor(it, currentTheme)?.takeUnless { c -> c == colorRed } }

        // 决议本列文字颜色
        val target = resolveTextColumnColor(
            isReadAloud = textLine.isReadAloud,
            isSearchResult = isSearchResult,
            isLink = isLink,
            inlineColor = inline?.let { resolveInlineTextColor(it, currentTheme) },
            colorInherit = inline?.colorInherit == true,
            paragraphColor = textLine.paragraphStyle?.colorInt,
            textColor = ReaderStyleConfig.textColor,
            linkColor = ReaderStyleConfig.linkColor,
            accentColor = colorRed,
            paragraphBackground = paraBgForText,
            inlineBackground = inlineBgForText
        )
        if (textPaint.color != target) {
            textPaint.color = target
        }

        // 搜索结果高亮背景
        if (isSearchResult) {
            // Painted before everything else in this column and spans the full line height.
            val highlightPaint = Paint().apply {
                color = 0x4DFF0000
                style = Paint.Style.FILL
            }
            canvas.drawRect(start, 0f, end, textLine.lineBottom - textLine.lineTop, highlightPaint)
        }

        // 行内背景色：按列绘制矩形，边缘列向外扩展并可带圆角
        if (inline != null && inlineBgForText != null) {
            // Padding is scaled by the inline font ratio, then capped at 10% of the text size
            // horizontally and 8% vertically. At size 40 with 10px horizontal padding and ratio
            // 1.2, the 12 is capped to 4. Only edge columns extend sideways, so inner columns meet
            // edge to edge.
            val scale = (inline.fontSizeRatio?.takeIf { it > 0f } ?: 1f)
            val defaultHPad = textPaint.textSize * 0.1f
            val defaultVPad = textPaint.textSize * 0.08f
            val hPad = ((inline.paddingHorizontalPx ?: 0f) * scale).coerceAtMost(defaultHPad)
            val vPad = ((inline.paddingVerticalPx ?: 0f) * scale).coerceAtMost(defaultVPad)
            val bgPaint = Paint().apply {
                color = inlineBgForText
                style = Paint.Style.FILL
                isAntiAlias = true
            }
            val left = if (isInlineEdgeLeft) (start - hPad) else start
            val top = -vPad
            val right = if (isInlineEdgeRight) (end + hPad) else end
            val bottom = textLine.lineBottom - textLine.lineTop + vPad
            val cornerRadius = inline.borderRadiusPx
            // Rounding applies only to edge columns; inner columns stay plain rectangles.
            if (cornerRadius != null && cornerRadius > 0 && (isInlineEdgeLeft || isInlineEdgeRight)) {
                canvas.drawRoundRect(left, top, right, bottom, cornerRadius.toFloat(), cornerRadius.toFloat(), bgPaint)
            } else {
                canvas.drawRect(left, top, right, bottom, bgPaint)
            }
        }

        // 行内边框：四边分别绘制，左右两边仅在边缘列绘制
        if (inline != null && inline.borderColorInt != null) {
            // Widths are whole pixels; a border color with all four widths at zero draws nothing.
            val borderTop = inline.borderTopWidthPx ?: 0
            val borderRight = inline.borderRightWidthPx ?: 0
            val borderBottom = inline.borderBottomWidthPx ?: 0
            val borderLeft = inline.borderLeftWidthPx ?: 0
            if (borderTop > 0 || borderRight > 0 || borderBottom > 0 || borderLeft > 0) {
                val scale = (inline.fontSizeRatio?.takeIf { it > 0f } ?: 1f)
                val defaultHPad = textPaint.textSize * 0.1f
                val defaultVPad = textPaint.textSize * 0.08f
                val hPad = ((inline.paddingHorizontalPx ?: 0f) * scale).coerceAtMost(defaultHPad)
                val vPad = ((inline.paddingVerticalPx ?: 0f) * scale).coerceAtMost(defaultVPad)
                val borderPaint = Paint().apply {
                    color = inline.borderColorInt!!
                    style = Paint.Style.FILL
                    isAntiAlias = true
                }
                val left = if (isInlineEdgeLeft) (start - hPad) else start
                val right = if (isInlineEdgeRight) (end + hPad) else end
                val top = -vPad
                val bottom = textLine.lineBottom - textLine.lineTop + vPad
                // Top and bottom strips are drawn on every column, inside the padded box. Left and
                // right strips appear only on the run's edge columns, so the whole run reads as
                // one box.
                if (borderTop > 0) canvas.drawRect(left, top, right, top + borderTop, borderPaint)
                if (borderBottom > 0) canvas.drawRect(left, bottom - borderBottom, right, bottom, borderPaint)
                if (borderLeft > 0 && isInlineEdgeLeft) canvas.drawRect(left, top, left + borderLeft, bottom, borderPaint)
                if (borderRight > 0 && isInlineEdgeRight) canvas.drawRect(right - borderRight, top, right, bottom, borderPaint)
            }
        }

        // 保存画笔状态，绘制文字后复位
        val savedFakeBold = textPaint.isFakeBoldText
        // Every attribute changed below is captured here and restored before the decorations.
        // Those decorations reuse textPaint, so underline, strike and overline use the base size
        // and style.
        val savedSkewX = textPaint.textSkewX
        val savedTextSize = textPaint.textSize
        val savedFontFeatureSettings = textPaint.fontFeatureSettings
        val savedTypeface = textPaint.typeface
        val savedStyle = textPaint.style
        val savedStrokeWidth = textPaint.strokeWidth
        // 段落字体
        val fontFamilyKey = textLine.paragraphStyle?.fontFamilyKey
        // The family is set before bold, so a native bold face is derived from the paragraph's
        // family.
        fontFamilyKey?.let { familyKey ->
            textLine.resolveTypefaceForFamilyKey(familyKey)?.let { textPaint.typeface = it }
        }
        // 段落字号比例
        val paraFontSizeRatio = textLine.paragraphStyle?.fontSizeRatio
        if (paraFontSizeRatio != null && paraFontSizeRatio > 0f && paraFontSizeRatio != 1f) {
            textPaint.textSize = savedTextSize * paraFontSizeRatio
        }
        // 粗体：启用原生粗体时换用粗体字体，否则以描边模拟
        val paragraphBold = textLine.paragraphStyle?.fontWeightBold == true
        if (paragraphBold || inline?.bold == true) {
            // Native bold derives a bold face from the current typeface. Otherwise fill-and-stroke
            // widens the glyphs with a stroke of textSize/35, about 1.14px at size 40. That width
            // is taken after the paragraph ratio but before any inline ratio.
            if (ChapterProvider.isNativeBoldEnabled) {
                textPaint.typeface = ChapterProvider.boldTypeface(textPaint.typeface)
                textPaint.isFakeBoldText = false
            } else {
                textPaint.isFakeBoldText = true
                textPaint.style = Paint.Style.FILL_AND_STROKE
                textPaint.strokeWidth = textPaint.textSize / 35f
            }
        }

        // 斜体：以 textSkewX 模拟
        val pStyleItalic = textLine.paragraphStyle?.fontStyle == FontStyle.ITALIC ||
            textLine.paragraphStyle?.fontStyle == FontStyle.OBLIQUE
        val useItalic = pStyleItalic || inline?.italic == true
        if (useItalic) {
            textPaint.textSkewX = -0.18f
        }

        // 小型大写：启用 OpenType smcp 特性
        val applySmallCaps = inline?.fontVariant == FontVariant.SMALL_CAPS
        if (applySmallCaps) {
            textPaint.fontFeatureSettings = "smcp"
        }

        // 行内字号比例，基于原始字号
        val inlineScale = inline?.fontSizeRatio
        // Inline and paragraph ratios both multiply the saved size, so the inline one replaces the
        // paragraph one rather than compounding: paragraph 1.2 and inline 0.8 at size 40 give 32,
        // not 38.4.
        if (inlineScale != null && inlineScale > 0f && inlineScale != 1f) {
            textPaint.textSize = inlineScale * savedTextSize
        }
        // 首字下沉行放大字号
        if (textLine.isDropCapLine) {
            val dropCapRatio = textLine.paragraphStyle?.dropCapRatio
            // A drop-cap ratio above 1 overrides both ratios; for example, 3 at size 40 gives 120.
            if (dropCapRatio != null && dropCapRatio > 1f) {
                textPaint.textSize = dropCapRatio * savedTextSize
            }
        }

        // 垂直对齐：调整基线，上下标同时缩小字号并记录下划线/删除线位置
        var baseline = textLine.lineBase - textLine.lineTop
        var vaBaselineY: Float? = null
        var vaStrikeY: Float? = null
        when (inline?.verticalAlign) {
            null, VerticalAlign.BASELINE -> Unit
            // Super and sub force 0.7 of the saved size, 28 at size 40, discarding earlier ratios.
            // At that size super raises the baseline by 12 and sub lowers it by 6. Their underline
            // and strike positions come from the reduced font's metrics.
            VerticalAlign.SUPER -> {
                textPaint.textSize = savedTextSize * 0.7f
                baseline -= 0.3f * savedTextSize
                val fm = textPaint.fontMetrics
                vaBaselineY = fm.descent + baseline
                vaStrikeY = (fm.ascent + fm.descent) / 2f + baseline
            }
            VerticalAlign.SUB -> {
                textPaint.textSize = savedTextSize * 0.7f
                baseline += 0.15f * savedTextSize
                val fm = textPaint.fontMetrics
                vaBaselineY = fm.descent + baseline
                vaStrikeY = (fm.ascent + fm.descent) / 2f + baseline
            }
            VerticalAlign.TEXT_TOP -> {
                // Ascent is negative, so this raises the baseline by 70% of the ascent, about 26px
                // for an ascent of -37. It uses whatever size was set above.
                val ascent = textPaint.fontMetrics.ascent
                baseline = baseline + ascent - ascent * 0.3f
            }
            // Lowers the baseline by half of the current descent.
            VerticalAlign.TEXT_BOTTOM -> baseline += textPaint.fontMetrics.descent * 0.5f
            // Raises the baseline by a quarter of the saved size, 10 at size 40.
            VerticalAlign.MIDDLE -> baseline -= 0.25f * savedTextSize
        }

        // 文字阴影
        val tShadow = inline?.textShadow
        if (tShadow != null) {
            // Android removes the shadow layer when the radius is 0, so a zero blur is raised to
            // 0.01 to keep the shadow.
            val blur = tShadow.blur.coerceAtLeast(0.01f)
            textPaint.setShadowLayer(blur, tShadow.offsetX, tShadow.offsetY, tShadow.color)
        }

        // 小型大写下的单个 ASCII 小写字母：转为大写并缩小字号绘制
        val first = charData.firstOrNull()
        // Only single-character columns are faked: 'a' at size 40 is drawn as 'A' at 31.2.
        // Locale.ROOT keeps the uppercase mapping independent of the device language.
        val fauxCaps = applySmallCaps && charData.length == 1 && first != null &&
            first.isLowerCase() && first in 'A'..'z'
        val displayText = if (fauxCaps) charData.uppercase(Locale.ROOT) else charData
        // Captured after all earlier size changes, so this step undoes only the faux-caps shrink;
        // the full size reset comes below.
        val fauxCapsRestoreSize = textPaint.textSize
        if (fauxCaps) {
            textPaint.textSize = textPaint.textSize * 0.78f
        }
        // The TTS display style applies only to the token being spoken; other columns draw without
        // it.
        drawTextWithSpacing(canvas, displayText, start, baseline, textPaint, if (isTtsToken) ttsDisplayStyle else null)
        if (fauxCaps) {
            textPaint.textSize = fauxCapsRestoreSize
        }
        // 复位画笔状态
        if (fontFamilyKey != null) {
            textPaint.typeface = savedTypeface
        }
        // Bold may have replaced the typeface even without a family key, so the typeface is
        // restored in this branch too.
        if (paragraphBold || inline?.bold == true) {
            textPaint.typeface = savedTypeface
            textPaint.isFakeBoldText = savedFakeBold
        }
        if (useItalic) {
            textPaint.textSkewX = savedSkewX
        }
        // Undoes the paragraph, inline, drop-cap and super or sub size changes in one step.
        if (textPaint.textSize != savedTextSize) {
            textPaint.textSize = savedTextSize
        }
        if (tShadow != null) {
            textPaint.clearShadowLayer()
        }
        if (applySmallCaps) {
            textPaint.fontFeatureSettings = savedFontFeatureSettings
        }
        // Style and stroke width are reset every time, since fake bold may have changed them.
        textPaint.style = savedStyle
        textPaint.strokeWidth = savedStrokeWidth

        // The automatic link underline applies only when the inline style leaves underline unset,
        // so an explicit false suppresses it. It sits 1px above the line bottom, or at the super
        // or sub descent position.
        if (isLink && linkType != null && linkType != LinkType.FootnotePopup && inline?.underline == null) {
            val linePainter = textPaint
            val ty = vaBaselineY ?: (textLine.lineBottom - textLine.lineTop - 1f)
            canvas.drawLine(start, ty, end, ty, linePainter)
        }
        // An explicit underline sits 2px above the bottom and uses the resolved text color of the
        // restored paint.
        if (inline?.underline == true) {
            val linePainter = textPaint
            val ty = vaBaselineY ?: (textLine.lineBottom - textLine.lineTop - 2f)
            canvas.drawLine(start, ty, end, ty, linePainter)
        }
        if (inline?.dottedUnderline == true) {
            // Dashes are 4px on and 4px off at 2px wide, in the resolved text color.
            val dashPaint = Paint().apply {
                color = textPaint.color
                style = Paint.Style.STROKE
                strokeWidth = 2f
                pathEffect = DashPathEffect(floatArrayOf(4f, 4f), 0f)
            }
            val ty = vaBaselineY ?: (textLine.lineBottom - textLine.lineTop - 2f)
            canvas.drawLine(start, ty, end, ty, dashPaint)
        }
        if (inline?.lineThrough == true) {
            // Defaults to the vertical middle of the line unless super or sub supplied a strike
            // position.
            val ty = vaStrikeY ?: ((textLine.lineBottom - textLine.lineTop) / 2f)
            canvas.drawLine(start, ty, end, ty, textPaint)
        }
        // 上划线：位于字形顶部，不低于 1
        if (inline?.overline == true) {
            // Metrics come from the restored base size, so the overline follows the unscaled font
            // top.
            val fm = textPaint.fontMetrics
            val ty = (textLine.lineBase - textLine.lineTop + fm.ascent).coerceAtLeast(1f)
            canvas.drawLine(start, ty, end, ty, textPaint)
        }

        // 批注划线：批注状态绘制为虚线
        if (isHighlightDecoration) {
            // The stroke is 6px wide and 2px above the line bottom; notes use a dash of 14 on and
            // 12 off.
            val linePainter = Paint().apply {
                color = highlightTint
                style = Paint.Style.STROKE
                strokeWidth = 6f
                if (isHighlightNote) {
                    pathEffect = DashPathEffect(floatArrayOf(14f, 12f), 0f)
                }
            }
            val ty = textLine.lineBottom - textLine.lineTop - 2f
            canvas.drawLine(start, ty, end, ty, linePainter)
        }

        // Painted last, so the selection overlay covers the text and every decoration.
        if (selected) {
            canvas.drawRect(start, 0f, end, textLine.lineBottom - textLine.lineTop, view.selectedPaint)
        }
    }

    /**
     * 绘制 ruby 注音文字：把同一行中位于 [startPos, endPos) 区间内的列合并，
     * 在合并范围上方居中绘制。
     */
    internal fun drawRubyAnnotation(canvas: Canvas, annotation: RubyAnnotation) {
        // The bounds start at this column, so it is always covered. Other columns whose chapterPos
        // lies in [startPos, endPos) widen the span, and columns still at -1 are skipped.
        var startX = start
        var endX = end
        for (other in textLine.columns) {
            if (other is TextColumn && other.chapterPos >= 0 &&
                other.chapterPos in annotation.startPos until annotation.endPos
            ) {
                if (other.start < startX) startX = other.start
                if (other.end > endX) endX = other.end
            }
        }
        val textPaint = if (textLine.isTitle) ChapterProvider.titlePaint else ChapterProvider.contentPaint
        // A fresh copy of the shared paint, so the smaller size leaves ChapterProvider's paint
        // unchanged.
        val rubyPaint = Paint(textPaint).apply {
            textSize = rubyAnnotationTextSize(textPaint.textSize)
            isAntiAlias = true
        }
        // Example: columns spanning 10..30 and 30..50 give a center of 30, and the text is shifted
        // left by half its measured width.
        val centerX = (startX + endX) / 2f
        val textX = centerX - rubyPaint.measureText(annotation.text) / 2f
        val fm = textPaint.fontMetrics
        // The baseline comes from the base text's glyph top at the shared paint's size, not from
        // any inline or drop-cap size.
        val baseY = rubyAnnotationBaseline(
            (textLine.lineBase - textLine.lineTop) + fm.ascent,
            rubyPaint.fontMetrics.descent
        )
        canvas.drawText(annotation.text, textX, baseY, rubyPaint)
    }
}
