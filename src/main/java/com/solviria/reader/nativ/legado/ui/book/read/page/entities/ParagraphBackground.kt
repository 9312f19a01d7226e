package com.solviria.reader.nativ.legado.ui.book.read.page.entities

import com.solviria.reader.nativ.css.ParagraphBackgroundColorRole
import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.css.override.Theme
import reader.style.ThemePalettes

/**
 * The background a paragraph is drawn on: the colour its CSS gave, else the [theme]'s colour for
 * its role (code block or quote); null when it has none.
 */
internal fun resolveParagraphBackgroundColor(style: ParagraphStyle, theme: Theme): Int? =
    style.backgroundColorInt ?: when (style.backgroundColorRole) {
        ParagraphBackgroundColorRole.CODE -> ThemePalettes.paletteFor(theme).codeBg
        ParagraphBackgroundColorRole.QUOTE -> ThemePalettes.paletteFor(theme).quoteBg
        null -> null
    }
