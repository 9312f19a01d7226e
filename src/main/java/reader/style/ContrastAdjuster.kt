package reader.style

import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.css.override.BatchId
import com.solviria.reader.nativ.css.override.OverrideDecision
import kotlin.math.abs

/**
 * 笔记/侧栏元素的背景色调整。
 *
 * 识别笔记/侧栏元素（aside / 笔记类 class / epub:type），
 * 在 HSL 空间按主题调整其背景色的 lightness（hue、saturation 保持不变），并记录 audit log。
 */
object ContrastAdjuster {

    /**
     * Only the aside tag counts here; the comparison is exact, so "ASIDE" does not match.
     */
    private val ASIDE_TAGS = setOf("aside")
    /**
     * Checked against epub:type tokens only; class names go through SemanticTags.isNoteClass,
     * which accepts a wider word list.
     */
    private val CALLOUT_CLASSES = setOf("note", "warning", "tip", "sidebar")

    /**
     * 生成 audit 用的 CSS selector 标签。
     *
     * 命中 note class（[SemanticTags.isNoteClass]）→ `tag.class`；
     * 命中 epub:type → `tag[epub:type=...]`；否则回落到 `tag`（仅 tag name）。
     */
    private fun selectorFor(context: ElementContext): String {
        // The first note class wins, so the label depends on class order.
        val noteClass = context.classes.firstOrNull { SemanticTags.isNoteClass(it) }
        if (noteClass != null) return "${context.tagName}.$noteClass"
        val epubType = context.attributes["epub:type"]
        if (!epubType.isNullOrBlank()) return "${context.tagName}[epub:type=$epubType]"
        return context.tagName
    }

    /**
     * 笔记/侧栏元素的背景色按主题调整 lightness。
     *
     * - 非笔记/侧栏元素或无背景色 → 原样返回
     * - lightness 变化小于 0.005 或结果颜色不变 → 原样返回
     * - 否则保留原 alpha 写回新背景色，并记录 CONTRAST_ADJUSTED audit log
     */
    fun adjustContrast(
        style: ParagraphStyle,
        context: ElementContext,
        auditLogger: CssAuditLogger,
    ): ParagraphStyle {
        // Checked first so that styles of ordinary elements return unchanged without any colour
        // conversion.
        if (!isNoteElement(context.tagName, context.classes, context.attributes)) return style

        val bgColor = style.backgroundColorInt ?: return style

        // 按主题计算新的 lightness；变化极小则不改
        val (h, s, l) = ColorContrast.rgbToHsl(bgColor)
        val newL = ThemeLightness.clampLightness(l, context.theme)
        // The 0.005 threshold avoids writing back and logging shifts too small to matter, about
        // one step on a 0 to 255 scale.
        if (abs(newL - l) < 0.005f) return style

        val newRgb = ColorContrast.hslToRgb(h, s, newL)
        // Unsigned shift keeps the alpha in 0..255 even when the sign bit is set, as for fully
        // opaque colours.
        val alpha = bgColor ushr 24
        // Only the RGB bits of the conversion are kept, and the original alpha is restored; for
        // example 0x80FFFFFF with new RGB 0xEEEEEE becomes 0x80EEEEEE.
        val newBgColor = (alpha shl 24) or (newRgb and 0x00FFFFFF)

        // 结果与原色相同则不变
        if (newBgColor == bgColor) return style

        // audit log：带 selector 标签，便于诊断溯源
        val selector = selectorFor(context)
        // The chapter index of -1 is fixed because this adjustment does not know which chapter it
        // belongs to.
        auditLogger.record(
            AuditEntry(
                chapterIndex = -1,
                selector = selector,
                property = "background-color",
                authorValue = "#%08X".format(bgColor),
                decision = OverrideDecision.CONTRAST_ADJUSTED,
                finalValue = "#%08X".format(newBgColor),
                batchId = BatchId.BATCH_4,
            ),
        )

        // Only the background is replaced; all other style fields are copied as they are.
        return style.copy(backgroundColorInt = newBgColor)
    }

    /**
     * 判断是否为笔记/侧栏元素。
     *
     * 识别维度：
     * - tagName = aside
     * - 任一 class 命中 [SemanticTags.isNoteClass]
     * - epub:type 含 note / warning / tip / sidebar（忽略大小写）
     */
    fun isNoteElement(
        tagName: String,
        classes: List<String>,
        attributes: Map<String, String>,
    ): Boolean {
        if (tagName in ASIDE_TAGS) return true
        if (classes.any { SemanticTags.isNoteClass(it) }) return true

        val epubType = attributes["epub:type"]
        if (!epubType.isNullOrBlank()) {
            // Tokens are lowercased here, but empty tokens from leading whitespace never match the
            // set.
            for (token in epubType.split(Regex("\\s+"))) {
                if (token.lowercase() in CALLOUT_CLASSES) return true
            }
        }
        return false
    }
}
