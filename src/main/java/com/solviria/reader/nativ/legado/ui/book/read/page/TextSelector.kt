/*
 * Turns a long-press on one line and column into a selection. The lines are joined with no
 * separator into one layout string, and each line's starting offset is recorded. The touched
 * column becomes an offset into that string by summing the UTF-16 widths of the columns after the
 * synthetic indent. The span is chosen by the class of the touched character, and locate maps both
 * ends back to line and column. The result is null for a missing or empty line, or for an end that
 * falls in no column.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page

private val cjkCharRegex = Regex("[\\u4e00-\\u9fa5]")
/**
 * This matches any character that is neither a word character nor whitespace.
 */
private val punctuationRegex = Regex("[^\\w\\s]")
private val wordCharRegex = Regex("[A-Za-z0-9_]")

/**
 * 在带缩进前缀的可见排版中为一个点处理长按选区。
 */
internal fun selectRangeAt(
    lines: List<SelectionLineSnapshot>,
    touchedLineIndex: Int,
    touchedColumnIndex: Int
): LongPressSelectionRange? {
    val touchedLine = lines.getOrNull(touchedLineIndex) ?: return null
    if (touchedLine.text.isEmpty()) return null
    val lineBreaks = IntArray(lines.size)
    val lineLayoutText = buildString {
        lines.forEachIndexed { index, line ->
            lineBreaks[index] = length
            append(line.text)
        }
    }
    if (lineLayoutText.isEmpty()) return null

    val indentLength = touchedLine.syntheticIndentColumnCount.coerceIn(0, touchedLine.columnUtf16Lengths.size)
    // Clamping the column up to the indent means a tap inside the synthetic indent selects the
    // first real character of the line.
    val touchedColumnIndex = touchedColumnIndex.coerceIn(indentLength, touchedLine.columnUtf16Lengths.size)
    // Widths of 0 count as 1. For example, with indent 2, widths 1,1,1,2,1 and column 4, columns 2
    // and 3 sum to 1 + 2 = 3.
    var touchedLayoutIndex = (indentLength until touchedColumnIndex)
        .sumOf { touchedLine.columnUtf16Lengths[it].coerceAtLeast(1) }
        .coerceAtMost(touchedLine.text.length)
    touchedLayoutIndex = (lineBreaks[touchedLineIndex] + touchedLayoutIndex)
        .coerceIn(0, lineLayoutText.lastIndex)
    val char = lineLayoutText[touchedLayoutIndex].toString()
    val startLayoutIndex: Int
    val endLayoutIndex: Int

    // For a CJK ideograph or punctuation, the exclusive end lies two UTF-16 units past the touch,
    // capped at the end of the text.
    if (char.matches(cjkCharRegex) || char.matches(punctuationRegex)) {
        startLayoutIndex = touchedLayoutIndex
        endLayoutIndex = (touchedLayoutIndex + 2).coerceAtMost(lineLayoutText.length)
    } else if (char.matches(wordCharRegex)) {
        var start = touchedLayoutIndex
        var end = touchedLayoutIndex
        while (start > 0 && lineLayoutText[start - 1].toString().matches(wordCharRegex)) start--
        while (end < lineLayoutText.length && lineLayoutText[end].toString().matches(wordCharRegex)) end++
        startLayoutIndex = start
        endLayoutIndex = end
    } else {
        startLayoutIndex = touchedLayoutIndex
        endLayoutIndex = (touchedLayoutIndex + 1).coerceAtMost(lineLayoutText.length)
    }

    fun locate(layoutIndex: Int): Pair<Int, Int>? {
        lines.forEachIndexed { lineIndex, line ->
            val startIndex = layoutIndex - lineBreaks[lineIndex]
            if (startIndex < 0 || startIndex >= line.text.length) return@forEachIndexed
            var columnStart = 0
            // Columns inside the synthetic indent are skipped, matching how the touched offset was
            // built.
            for (columnIndex in line.syntheticIndentColumnCount.coerceIn(0, line.columnUtf16Lengths.size) until line.columnUtf16Lengths.size) {
                val columnEnd = columnStart + line.columnUtf16Lengths[columnIndex].coerceAtLeast(1)
                if (startIndex in columnStart until columnEnd) return lineIndex to columnIndex
                columnStart = columnEnd
            }
        }
        return null
    }

    val start = locate(startLayoutIndex) ?: return null
    // The end offset is exclusive, so the last selected unit is at end - 1, which makes the stored
    // end column inclusive.
    val end = locate(endLayoutIndex - 1) ?: return null
    return LongPressSelectionRange(start.first, start.second, end.first, end.second)
}
