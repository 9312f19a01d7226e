/*
 * Groups the text color, link color and theme used when drawing a page.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page.entities

import com.solviria.reader.nativ.css.override.Theme

data class PageRenderStyle(
    val textColor: Int,
    val linkColor: Int,
    val theme: Theme
)
