/*
 * Finds which text columns of a laid-out line overlap the chapter character range from start up to
 * endExclusive. matchingColumns turns each column into a ColumnSpec and chooses the line's
 * starting chapter offset. matchingIndices then walks the specs with a running position and
 * returns the indices that overlap the range.
 */
package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn

object TtsColumnRangeMapper {
    fun matchingColumns(line: TextLine, start: Int, endExclusive: Int): List<TextColumn> {
        if (start >= endExclusive) return emptyList()
        val columns = line.columns
        val specs = columns.map { column ->
            if (column is TextColumn) {
                ColumnSpec(
                    isText = true,
                    isSyntheticIndent = column.isSyntheticIndent,
                    chapterPos = column.chapterPos,
                    charLength = column.charData.length
                )
            } else {
                // A non-text column has no position of its own and counts as one character.
                ColumnSpec(isText = false, isSyntheticIndent = false, chapterPos = -1, charLength = 1)
            }
        }
        // Uses sourceChapterPosition when it is zero or more, otherwise chapterPosition.
        val chapterPosition = line.sourceChapterPosition
            .takeIf { it >= 0 }
            ?: line.chapterPosition
        return matchingIndices(chapterPosition, specs, start, endExclusive)
            .mapNotNull { columns[it] as? TextColumn }
    }

    internal data class ColumnSpec(
        val isText: Boolean,
        val isSyntheticIndent: Boolean,
        val chapterPos: Int,
        val charLength: Int
    )

    internal fun matchingIndices(
        chapterPosition: Int,
        columns: List<ColumnSpec>,
        start: Int,
        endExclusive: Int
    ): List<Int> {
        if (start >= endExclusive) return emptyList()
        var position = chapterPosition
        val result = mutableListOf<Int>()
        columns.forEachIndexed { index, column ->
            if (!column.isText) {
                // A non-text column moves the position by one and is never matched.
                position += 1
                return@forEachIndexed
            }
            // A synthetic indent neither matches nor moves the position.
            if (column.isSyntheticIndent) return@forEachIndexed
            // A known chapterPos resets the running count, so earlier miscounts do not carry
            // forward.
            if (column.chapterPos >= 0) position = column.chapterPos
            val columnEnd = position + column.charLength
            // Half-open overlap test. A column at 10 with length 2 ends at 12: it matches the
            // range [11,15) because 12 > 11 and 10 < 15, but not [12,15).
            if (columnEnd > start && position < endExclusive) result.add(index)
            position = columnEnd
        }
        return result
    }
}
