package app.color

import com.solviria.reader.nativ.css.FontVariant
import com.solviria.reader.nativ.css.VerticalAlign

/**
 * 章节内一段文本的内联样式；null 表示未指定该样式。
 */
data class InlineStyleRange(
    val chapterPosStart: Int,
    val chapterPosEnd: Int,
    val bold: Boolean? = null,
    val italic: Boolean? = null,
    val underline: Boolean? = null,
    val overline: Boolean? = null,
    val dottedUnderline: Boolean? = null,
    val lineThrough: Boolean? = null,
    val colorInt: Int? = null,
    val colorInherit: Boolean? = null,
    val backgroundColorInt: Int? = null,
    val isCode: Boolean = false,
    val isTranslationProtected: Boolean = false,
    val verticalAlign: VerticalAlign? = null,
    val letterSpacingPx: Float? = null,
    val textShadow: TextShadow? = null,
    val fontVariant: FontVariant? = null,
    val fontSizeRatio: Float? = null,
    val borderRadiusPx: Int? = null,
    val paddingHorizontalPx: Float? = null,
    val paddingVerticalPx: Float? = null,
    val borderTopWidthPx: Int? = null,
    val borderRightWidthPx: Int? = null,
    val borderBottomWidthPx: Int? = null,
    val borderLeftWidthPx: Int? = null,
    val borderColorInt: Int? = null
) {
    // 区间为 [chapterPosStart, chapterPosEnd)
    fun containsPos(chapterPos: Int) =
        chapterPos in chapterPosStart until chapterPosEnd
}
