package com.solviria.reader.nativ.legado.ui.book.read.page.entities

/**
 * A place in the laid-out text: the page relative to the current one ([relativePagePos], -1 for
 * the previous, 1 for the next), then the line and the column on it.
 */
data class TextPos(
    var relativePagePos: Int,
    var lineIndex: Int,
    var columnIndex: Int,
) : Comparable<TextPos> {

    override fun compareTo(other: TextPos): Int = compareValuesBy(
        this, other, TextPos::relativePagePos, TextPos::lineIndex, TextPos::columnIndex,
    )
}
