package com.solviria.reader.nativ.css.override

import app.color.ColorParser
import reader.style.ColorContrast
import reader.style.ThemeColorTokens

object FocusOutlineDecision {

    /**
     * Parsed result of a shorthand outline value. Any field may be null if not specified
     * in the shorthand.
     */
    data class ParsedOutline(
        val colorInt: Int?,
        val widthPx: Int?,
        val style: OutlineStyle?,
    )

    enum class OutlineStyle {
        SOLID,
        DASHED,
        DOTTED,
        DOUBLE,
    }

    /**
     * Resolve the focus outline color.
     *
     * Uses [authorColor] if it achieves ≥ 3:1 contrast ratio against [backgroundColorInt].
     * Otherwise falls back to [themeTokens.focusColor].
     */
    private fun resolveOutlineColor(
        authorColor: Int?,
        backgroundColorInt: Int,
        themeTokens: ThemeColorTokens,
    ): Int {
        if (authorColor != null) {
            val ratio = ColorContrast.contrastRatio(authorColor, backgroundColorInt)
            // The 3:1 floor is inclusive; an author color at exactly 3.0 is kept.
            if (ratio >= 3.0f) {
                return authorColor
            }
        }
        return themeTokens.focusColor
    }

    /**
     * Parse a shorthand outline value into its constituent parts.
     *
     * The shorthand contains tokens in any order separated by whitespace:
     *   - Style keywords: dashed, dotted, double, solid
     *   - Width: `{n}px` or keywords (thin, medium, thick)
     *   - Color: any value accepted by [ColorParser]
     *
     * Example: `"2px dashed red"`, `"thin solid #F00"`, `"double blue"`
     */
    fun parseOutline(rawValue: String): ParsedOutline {
        var colorInt: Int? = null
        var widthPx: Int? = null
        var style: OutlineStyle? = null

        // A blank value yields a single empty token, which is skipped, so every field stays null.
        val tokens = rawValue.trim().split(Regex("\\s+"))

        for (token in tokens) {
            val parsed = token.trim()
            if (parsed.isEmpty()) continue

            // Try style keywords first
            if (style == null) {
                // The first style keyword is taken; any later style token falls through to the
                // width and color checks.
                val s = when (parsed.lowercase()) {
                    "solid" -> OutlineStyle.SOLID
                    "dashed" -> OutlineStyle.DASHED
                    "dotted" -> OutlineStyle.DOTTED
                    "double" -> OutlineStyle.DOUBLE
                    else -> null
                }
                if (s != null) {
                    style = s
                    continue
                }
            }

            // Try width
            if (widthPx == null) {
                val w = parseWidth(parsed)
                if (w != null) {
                    widthPx = w
                    continue
                }
            }

            // Try color
            if (colorInt == null) {
                // Tokens that match no field are ignored, so "2px bogus red" still gives 2px and
                // red.
                colorInt = ColorParser.parseColor(parsed)
                if (colorInt != null) {
                    continue
                }
            }
        }

        return ParsedOutline(
            colorInt = colorInt,
            widthPx = widthPx,
            style = style,
        )
    }

    /**
     * Parse a single width token: `{n}px` or keyword (thin=1, medium=3, thick=5).
     */
    private fun parseWidth(token: String): Int? {
        return when {
            token.endsWith("px", ignoreCase = true) -> {
                // Fractions truncate toward zero, so "2.9px" gives 2; a non-numeric prefix such as
                // "apx" gives null and the token is tried as a color.
                val num = token.dropLast(2).trim().toFloatOrNull()
                num?.toInt()
            }
            token.lowercase() == "thin" -> 1
            token.lowercase() == "medium" -> 3
            token.lowercase() == "thick" -> 5
            else -> null
        }
    }

    /**
     * Resolve a focus outline from author-specified shorthand values (or defaults).
     *
     * @param authorColor Author-specified outline color, or null for default
     * @param authorWidthPx Author-specified outline width in px, or null for default (2px)
     * @param authorStyle Author-specified outline style, or null for default (solid)
     * @param backgroundColorInt Background color for contrast check
     * @param themeTokens Theme tokens for fallback color
     * @return Resolved [FocusOutlineSpec] with a width of at least 1px
     */
    fun resolveOutline(
        authorColor: Int?,
        authorWidthPx: Int?,
        authorStyle: OutlineStyle?,
        backgroundColorInt: Int,
        themeTokens: ThemeColorTokens,
    ): FocusOutlineSpec {
        val colorInt = resolveOutlineColor(authorColor, backgroundColorInt, themeTokens)
        // A zero or negative width is raised to 1px, and a missing width becomes 2px.
        val widthPx = (authorWidthPx ?: 2).coerceAtLeast(1)
        val style = authorStyle ?: OutlineStyle.SOLID

        return FocusOutlineSpec(
            colorInt = colorInt,
            widthPx = widthPx,
            style = style,
        )
    }

    data class FocusOutlineSpec(
        val colorInt: Int,
        val widthPx: Int,
        val style: OutlineStyle,
    )
}
