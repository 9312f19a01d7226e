/*
 * Provides two helpers for leading indents: one tests whether a column lies past the indent while
 * the two compare values bracket it, and one counts how many indent columns a line gets.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page

/**
 * 列位于前导缩进之后且处于比较区间之内时返回 true。
 */
internal fun isColumnWithinIndent(
    compareStart: Int,
    compareEnd: Int,
    columnIndex: Int,
    leadingIndentColumnCount: Int
): Boolean {
    // The compare values follow the compareTo sign convention: the column must not be before
    // compareStart and not after compareEnd.
    return columnIndex >= leadingIndentColumnCount && compareStart >= 0 && compareEnd <= 0
}

/**
 * 缩进至少覆盖原始前导空格。
 * 若同一首行仍有空间，再把全局缩进叠加在空格后面。
 */
internal fun computeIndentColumns(
    syntheticIndentColumnCount: Int,
    columnCount: Int,
    isParagraphStart: Boolean,
    lineText: String
): Int {
    // Lines that do not start a paragraph get only the synthetic indent, clamped to the line's
    // column count.
    val baseIndentColumns = syntheticIndentColumnCount.coerceIn(0, columnCount)
    if (!isParagraphStart) {
        return baseIndentColumns
    }
    // This counts the leading whitespace characters, and a line that is all whitespace counts its
    // full length.
    val rawLeadingSpaceColumns = lineText
        .indexOfFirst { !it.isWhitespace() }
        .let { firstNonWhitespace ->
            if (firstNonWhitespace < 0) lineText else lineText.substring(0, firstNonWhitespace)
        }
        .length
    val availableExtraColumns = (columnCount - lineText.length).coerceAtLeast(0)
    // Spaces and the synthetic indent are added only if the spare columns fit the whole synthetic
    // indent. For example, indent 2, "  abc" and 20 columns give 2 + 2 = 4; with 6 columns, only 1
    // column is spare, so the result is max(2, 2) = 2.
    return if (
        baseIndentColumns > 0 &&
        availableExtraColumns >= baseIndentColumns
    ) {
        (baseIndentColumns + rawLeadingSpaceColumns).coerceAtMost(columnCount)
    } else {
        maxOf(baseIndentColumns, rawLeadingSpaceColumns).coerceAtMost(columnCount)
    }
}
