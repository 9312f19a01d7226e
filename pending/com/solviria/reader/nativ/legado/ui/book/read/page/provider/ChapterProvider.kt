package com.solviria.reader.nativ.legado.ui.book.read.page.provider

import android.graphics.Typeface
import android.text.TextPaint
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import reader2.ChapterContent

/**
 * Lays chapters out into pages: paragraphs are broken into lines that fit [visibleWidth] with
 * the content paint, and lines are stacked into pages until [visibleHeight] is full.
 */
object ChapterProvider {

    @Volatile var viewWidth: Int = 0
        private set
    @Volatile var viewHeight: Int = 0
        private set

    var paddingLeft: Int = 48
    var paddingTop: Int = 48
    var paddingRight: Int = 48
    var paddingBottom: Int = 48

    val visibleWidth: Int get() = (viewWidth - paddingLeft - paddingRight).coerceAtLeast(1)
    val visibleHeight: Int get() = (viewHeight - paddingTop - paddingBottom).coerceAtLeast(1)
    val visibleRight: Int get() = paddingLeft + visibleWidth
    val visibleBottom: Int get() = paddingTop + visibleHeight

    /** Extra space between lines, as a multiple of the text height. */
    var lineSpacingExtra: Float = 0.5f
    /** Extra space after a paragraph, as a multiple of the text height. */
    var paragraphSpacing: Float = 0.6f
    var textSize: Float = 48f
    var titleSizeScale: Float = 1.3f
    var isNativeBoldEnabled: Boolean = false

    var titlePaint: TextPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
        private set
    var contentPaint: TextPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG)
        private set

    init {
        upStyle()
    }

    fun getTextPaint(): TextPaint = contentPaint

    fun boldTypeface(typeface: Typeface?): Typeface = Typeface.create(typeface ?: Typeface.DEFAULT, Typeface.BOLD)

    /** Rebuilds the paints from the current text size and weight. */
    fun upStyle() {
        contentPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            textSize = this@ChapterProvider.textSize
            typeface = if (isNativeBoldEnabled) boldTypeface(Typeface.DEFAULT) else Typeface.DEFAULT
        }
        titlePaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            textSize = this@ChapterProvider.textSize * titleSizeScale
            typeface = boldTypeface(Typeface.DEFAULT)
        }
    }

    fun upViewSize(width: Int, height: Int) {
        if (width > 0 && height > 0) {
            viewWidth = width
            viewHeight = height
        }
    }

    fun setViewSize(width: Int, height: Int) = upViewSize(width, height)

    /**
     * Starts laying out [bookChapter] in [scope] and returns its [TextChapter] at once; pages are
     * added as they are made and the chapter's listener hears the end or the failure.
     */
    fun getTextChapterAsync(
        scope: CoroutineScope,
        book: Book,
        bookChapter: BookChapter,
        displayTitle: String,
        chapterContent: ChapterContent,
        chaptersSize: Int,
    ): TextChapter {
        val textChapter = TextChapter(bookChapter, bookChapter.index, displayTitle, chaptersSize)
        textChapter.layoutJob = scope.launch(Dispatchers.Default) {
            try {
                layoutInto(textChapter, displayTitle, chapterContent.textList)
                textChapter.completeLayout()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                textChapter.failLayout(e)
            }
        }
        return textChapter
    }

    /** Lays out synchronously; for callers that already run off the main thread. */
    fun getTextChapter(
        bookChapter: BookChapter,
        displayTitle: String,
        paragraphs: List<String>,
        chaptersSize: Int,
    ): TextChapter {
        val textChapter = TextChapter(bookChapter, bookChapter.index, displayTitle, chaptersSize)
        layoutLines(textChapter, displayTitle, paragraphs)
        textChapter.completeLayout()
        return textChapter
    }

    private suspend fun layoutInto(textChapter: TextChapter, title: String, paragraphs: List<String>) {
        layoutLines(textChapter, title, paragraphs) { yield() }
    }

    private inline fun layoutLines(
        textChapter: TextChapter,
        title: String,
        paragraphs: List<String>,
        afterPage: () -> Unit = {},
    ) {
        val width = visibleWidth.toFloat()
        val height = visibleHeight.toFloat()
        var page = TextPage()
        var y = 0f
        var chapterPos = 0
        var paragraphNum = 0
        val pageText = StringBuilder()

        // The title comes first unless the content already starts with it.
        val body = if (title.isNotBlank() && paragraphs.firstOrNull()?.trim() != title.trim()) {
            listOf(title) + paragraphs
        } else paragraphs
        val titleCount = if (title.isNotBlank()) 1 else 0

        body.forEachIndexed { pIndex, paragraph ->
            val isTitle = pIndex < titleCount
            val paint = if (isTitle) titlePaint else contentPaint
            val fm = paint.fontMetrics
            val textHeight = fm.descent - fm.ascent
            val lineHeight = textHeight * (1f + lineSpacingExtra)
            paragraphNum++
            val pieces = breakLines(paragraph, paint, width)
            pieces.forEachIndexed { lIndex, piece ->
                if (y + textHeight > height && page.lines.isNotEmpty()) {
                    page.text = pageText.toString()
                    page.height = y
                    textChapter.addPage(page)
                    afterPage()
                    page = TextPage()
                    pageText.setLength(0)
                    y = 0f
                }
                val isEnd = lIndex == pieces.lastIndex
                val line = TextLine(
                    text = piece,
                    lineTop = paddingTop + y,
                    lineBase = paddingTop + y - fm.ascent,
                    lineBottom = paddingTop + y + textHeight,
                    isTitle = isTitle,
                    isParagraphEnd = isEnd,
                    paragraphNum = paragraphNum,
                    chapterPosition = chapterPos,
                    pagePosition = pageText.length,
                )
                addCharColumns(line, piece, paint)
                page.lines.add(line)
                pageText.append(piece)
                chapterPos += piece.length
                if (isEnd) {
                    pageText.append('\n')
                    chapterPos += 1
                    y += lineHeight + textHeight * paragraphSpacing
                } else {
                    y += lineHeight
                }
            }
        }
        if (page.lines.isNotEmpty() || textChapter.pageSize == 0) {
            page.text = pageText.toString()
            page.height = y
            textChapter.addPage(page)
        }
    }

    /** Splits [text] into pieces no wider than [width]; an empty paragraph gives one empty line. */
    fun breakLines(text: String, paint: TextPaint, width: Float): List<String> {
        if (text.isEmpty()) return listOf("")
        val out = ArrayList<String>()
        var start = 0
        while (start < text.length) {
            var count = paint.breakText(text, start, text.length, true, width, null)
            if (count <= 0) count = 1
            out.add(text.substring(start, start + count))
            start += count
        }
        return out
    }

    private fun addCharColumns(line: TextLine, text: String, paint: TextPaint) {
        var x = paddingLeft.toFloat()
        for (ch in text) {
            val w = paint.measureText(ch.toString())
            line.addColumn(TextColumn(x, x + w, ch.toString()))
            x += w
        }
    }
}
