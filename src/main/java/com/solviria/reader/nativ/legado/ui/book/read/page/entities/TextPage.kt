package com.solviria.reader.nativ.legado.ui.book.read.page.entities

/**
 * One page of a laid-out chapter: the [lines] it shows, its number [index] in the chapter and
 * the plain [text] of those lines.
 */
class TextPage(
    var index: Int = 0,
    var text: String = "",
    var title: String = "",
    val lines: MutableList<TextLine> = mutableListOf(),
    var chapterSize: Int = 0,
    var chapterIndex: Int = 0,
    var height: Float = 0f,
) {
    var textChapter: TextChapter? = null

    /** Columns marked as search hits on this page. */
    val searchResult: MutableSet<com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.BaseColumn> = HashSet()

    val lineSize: Int get() = lines.size

    /**
     * Chapter chars on this page (each line's text, a paragraph end counting one more for its newline). A bilingual
     * translation line takes none, so page positions are the original's; a page of only those still takes one, so it
     * keeps a position of its own.
     */
    val charSize: Int get() = lines.sumOf { if (it.isBilingualTranslation) 0 else it.charSize + if (it.isParagraphEnd) 1 else 0 }
        .coerceAtLeast(if (lines.isEmpty()) 0 else 1)

    /** Char offset of the page's first line in its chapter. */
    val chapterPosition: Int get() = lines.firstOrNull()?.chapterPosition ?: 0

    /** Chapter character offsets this page shows. */
    val chapterRange: IntRange get() = chapterPosition until chapterPosition + charSize

    val pageSize: Int get() = textChapter?.pageSize ?: 0

    /** Same as [chapterPosition]: where the page starts in its chapter. */
    val chapterStartPosition: Int get() = chapterPosition

    /** Char offset in this page of column [columnIndex] of line [lineIndex]. */
    fun getPosByLineColumn(lineIndex: Int, columnIndex: Int): Int {
        var pos = 0
        for (index in 0 until lineIndex.coerceAtMost(lines.size)) {
            val line = lines[index]
            pos += line.charSize + if (line.isParagraphEnd) 1 else 0
        }
        return pos + columnIndex
    }

    /**
     * A page made from a message or a bare title (no chapter laid out yet) has no lines: this
     * turns its [text] (or else its [title]) into lines, one per paragraph, so it can be drawn.
     */
    /** Marks every line's drawing stale, so the page is redrawn from its columns. */
    fun invalidateAll() {
        lines.forEach { it.invalidate() }
    }

    /** Clears the read-aloud marks of this page's lines (a page shown again is not being read). */
    fun removePageAloudSpan(): TextPage {
        lines.forEach { it.isReadAloud = false }
        return this
    }

    fun format(): TextPage {
        if (lines.isNotEmpty()) return this
        val source = text.ifEmpty { title }
        var pos = 0
        source.split('\n').forEach { paragraph ->
            lines.add(TextLine(text = paragraph, isParagraphEnd = true, chapterPosition = pos))
            pos += paragraph.length + 1
        }
        if (text.isEmpty()) text = source
        return this
    }
}
