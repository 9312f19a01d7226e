package com.solviria.reader.nativ.legado.ui.book.read.page.entities.column

import app.color.InlineStyleRange

import com.solviria.reader.nativ.css.override.Theme

import reader.style.ReadableColorResolver
import reader.style.ThemePalettes

// `code` inlines take the theme palette's text color; other inlines keep their own color.
internal fun resolveInlineTextColor(inline: InlineStyleRange, theme: Theme): Int? =
    if (inline.isCode) ThemePalettes.paletteFor(theme).textColor else inline.colorInt

/**
 * `code` inlines always get the palette's code background, ignoring any background they declare.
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
    // Highlights take precedence over link, inline and paragraph colors and skip the contrast
    // check.
    if (isReadAloud || isSearchResult) return accentColor
    val color = when {
        isLink -> linkColor
        inlineColor != null -> ReadableColorResolver.resolveParagraphColor(inlineColor, textColor)
        colorInherit -> textColor
        else -> ReadableColorResolver.resolveParagraphColor(paragraphColor, textColor)
    }
    // Contrast is checked against the inline background first and falls back to the paragraph
    // background.
    return ReadableColorResolver.ensureContrast(color, inlineBackground ?: paragraphBackground)
}
