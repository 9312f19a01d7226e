package com.solviria.reader.nativ.legado.ui.book.read.page.entities

import android.graphics.Typeface
import com.solviria.reader.nativ.css.ParagraphStyle
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.BaseColumn

/**
 * One line of a laid-out page: its text, the columns that draw it and its vertical place
 * ([lineTop], [lineBase] for the text baseline, [lineBottom]).
 */
class TextLine(
    var text: String = "",
    val columns: MutableList<BaseColumn> = mutableListOf(),
    var lineTop: Float = 0f,
    var lineBase: Float = 0f,
    var lineBottom: Float = 0f,
    var isTitle: Boolean = false,
    var isParagraphEnd: Boolean = false,
    var isImage: Boolean = false,
    var paragraphNum: Int = 0,
    var chapterPosition: Int = 0,
    var pagePosition: Int = 0,
    var paragraphStyle: ParagraphStyle? = null,
) {
    var isReadAloud: Boolean = false
    /** Translation state shown at the end of a source paragraph (translating / failed marks). */
    var translationStatus: com.solviria.reader.nativ.translation.NativeTranslationStatus =
        com.solviria.reader.nativ.translation.NativeTranslationStatus.ORIGINAL
    /** The translation batch a failed paragraph belongs to (for its retry); null when none. */
    var translationBatchId: String? = null
    /** The last line of a source paragraph's text. */
    val isSourceParagraphEnd: Boolean get() = isParagraphEnd && sourceParagraphIdx >= 0
    var isDropCapLine: Boolean = false

    /** Source paragraph this line shows (-1: none, e.g. the title). */
    var sourceParagraphIdx: Int = -1
    /** True for a line of a paragraph's translation (not source text). */
    var isTranslation: Boolean = false
    /** True for a translation line laid out under its original (bilingual): it takes no chapter chars. */
    var isBilingualTranslation: Boolean = false
    /** True for the translation status/indicator line under a paragraph. */
    var isTranslationIndicatorLine: Boolean = false
    /** Offset of this line's first character in the source chapter text (-1: same as [chapterPosition]). */
    var sourceChapterPosition: Int = -1
    /** Source characters this line covers (0: same as [charSize]). */
    var sourceCharSize: Int = 0
    /** Offset of this line's first character in its displayed paragraph. */
    var displayParagraphOffset: Int = 0

    /** Counters kept by the columns so drawing can skip work for lines with none of them. */
    var inlineStyleColumnCount: Int = 0
    var linkColumnCount: Int = 0
    var searchResultColumnCount: Int = 0
    var ttsColumnCount: Int = 0
    var highlightDecorationColumnCount: Int = 0

    /** Bumped whenever a column's marking changes, so a cached drawing of the line is stale. */
    var revision: Int = 0
        private set

    val charSize: Int get() = text.length

    fun addColumn(column: BaseColumn) {
        column.textLine = this
        columns.add(column)
    }

    /** Leading columns that only indent the paragraph (ideographic or plain spaces). */
    val indentSize: Int
        get() = columns.takeWhile {
            val text = (it as? com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn)?.charData
            text == "\u3000" || text == " "
        }.size

    /** Same as [paragraphNum]: the paragraph this line belongs to. */
    val paragraphIdx: Int get() = paragraphNum

    /** True when every column of the line is text (no image, table, svg...). */
    val onlyTextColumn: Boolean
        get() = columns.all { it is com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn }

    /**
     * The typeface a CSS font-family key stands for: the generic families (serif, sans-serif,
     * monospace, cursive...) map to the system's; other names give null (the paint keeps its face).
     */
    fun resolveTypefaceForFamilyKey(familyKey: String): Typeface? =
        when (val key = familyKey.trim().trim('"', '\'').lowercase()) {
            "serif", "sans-serif", "monospace", "cursive", "fantasy", "serif-monospace", "casual" ->
                Typeface.create(key, Typeface.NORMAL)
            "system-ui", "ui-sans-serif" -> Typeface.SANS_SERIF
            "ui-serif" -> Typeface.SERIF
            "ui-monospace" -> Typeface.MONOSPACE
            else -> null
        }

    fun invalidate() {
        revision++
    }

    companion object {
        val emptyTextLine = TextLine()
    }
}
