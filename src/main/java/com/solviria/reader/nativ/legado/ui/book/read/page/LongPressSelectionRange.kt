/*
 * Holds the inclusive start and end line and column cells of a long-press selection.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page

internal data class LongPressSelectionRange(
    val startLineIndex: Int,
    val startColumnIndex: Int,
    val endLineIndex: Int,
    val endColumnIndex: Int
)
