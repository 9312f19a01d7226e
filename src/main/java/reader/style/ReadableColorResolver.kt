/*
 * resolveParagraphColor chooses between the author color and the live color. Every path ends in
 * ensureContrast, which tries ColorContrast's lightness search and falls back to whichever of
 * black or white contrasts more.
 */
package reader.style

import com.solviria.reader.nativ.css.override.Theme

/**
 * 将作者显式颜色收口为可读颜色。
 *
 * 段落颜色为空或与主题调色板颜色（及纯黑、纯白）相同时改用 live textColor，
 * 最终颜色再经对比度保证。
 */
internal object ReadableColorResolver {

    private const val BLACK = 0xFF000000.toInt()
    private const val WHITE = 0xFFFFFFFF.toInt()

    /**
     * 各主题调色板中的颜色与纯黑、纯白的并集。
     */
    private val excludedColors: Set<Int> = (
        Theme.values().flatMap { theme ->
            val p = ThemePalettes.paletteFor(theme)
            listOf(
                p.textColor, p.linkColor, p.secondaryColor,
                p.codeColor, p.tertiaryColor,
            )
        } + listOf(BLACK, WHITE)
    ).toSet()

    /**
     * 对已决定的颜色保证最低可读性。
     *
     * 背景为空或完全透明时原样返回；对比度低于 4.5 时先调整前景亮度，
     * 仍不足则取黑、白中对比度较高者。
     */
    fun ensureContrast(foreground: Int, background: Int?): Int {
        // An alpha byte of 0 means fully transparent, so there is no backdrop to measure against.
        if (background == null || (background ushr 24) == 0) return foreground
        if (ColorContrast.contrastRatio(foreground, background) >= 4.5f) return foreground

        val adjusted = ColorContrast.adjustForeground(
            originalColor = foreground,
            backgroundColor = background,
            targetRatio = 4.5f,
        )
        // The ratio is checked again because the search can hand back the original, still failing
        // color.
        if (adjusted != null && ColorContrast.contrastRatio(adjusted, background) >= 4.5f) {
            return adjusted
        }

        // Ties go to black.
        return if (
            ColorContrast.contrastRatio(BLACK, background) >= ColorContrast.contrastRatio(WHITE, background)
        ) {
            BLACK
        } else {
            WHITE
        }
    }

    fun resolveParagraphColor(
        paragraphColor: Int?,
        liveTextColor: Int,
        paragraphBackground: Int? = null,
    ): Int {
        val proposed = paragraphColor ?: return ensureContrast(liveTextColor, paragraphBackground)
        // Palette colors and pure black or white are treated as theme defaults rather than author
        // intent, so the live color replaces them.
        if (proposed !in excludedColors) return ensureContrast(proposed, paragraphBackground)
        return ensureContrast(liveTextColor, paragraphBackground)
    }
}
