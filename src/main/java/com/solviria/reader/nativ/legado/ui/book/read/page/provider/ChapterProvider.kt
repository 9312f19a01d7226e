package com.solviria.reader.nativ.legado.ui.book.read.page.provider

import android.content.res.Resources
import android.graphics.Typeface
import android.util.TypedValue
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import java.io.File
import android.text.TextPaint
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.model.ReadBook
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import reader2.BookParagraphMetadata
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

    /** The typeface text is drawn in when the paint has none: the book font file's, else the system default. */
    var defaultTypeface: Typeface = Typeface.DEFAULT
        private set

    init {
        upStyle()
    }

    fun getTextPaint(): TextPaint = contentPaint

    /** What a paragraph's first line starts with ([ReaderStyleConfig.paragraphIndent]). */
    val paragraphIndent: String get() = ReaderStyleConfig.paragraphIndent

    fun boldTypeface(typeface: Typeface?): Typeface = Typeface.create(typeface ?: Typeface.DEFAULT, Typeface.BOLD)

    /** Rebuilds the paints and margins from [ReaderStyleConfig] (sp/dp converted to pixels). */
    fun upStyle() {
        val dm = Resources.getSystem().displayMetrics
        val style = ReaderStyleConfig
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, style.textSize.toFloat(), dm)
        paddingLeft = (style.paddingLeft * dm.density).toInt()
        paddingRight = (style.paddingRight * dm.density).toInt()
        paddingTop = (style.paddingTop * dm.density).toInt()
        paddingBottom = (style.paddingBottom * dm.density).toInt()
        // Line spacing is stored as the line-height multiple times 8 (12 = 1.5, ReaderSettingsMapper);
        // paragraph spacing is in dp; layout uses multiples of the text size.
        lineSpacingExtra = style.lineSpacingExtra / 8f - 1f
        paragraphSpacing = style.paragraphSpacing * dm.density / textSize
        val base = style.fontPath.takeIf { it.isNotEmpty() && File(it).isFile }
            ?.let { runCatching { Typeface.createFromFile(it) }.getOrNull() } ?: Typeface.DEFAULT
        defaultTypeface = base
        contentPaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            textSize = this@ChapterProvider.textSize
            letterSpacing = style.letterSpacing / textSize
            typeface = if (isNativeBoldEnabled) boldTypeface(base) else base
        }
        titlePaint = TextPaint(TextPaint.ANTI_ALIAS_FLAG).apply {
            textSize = this@ChapterProvider.textSize * titleSizeScale
            letterSpacing = style.letterSpacing / textSize
            typeface = boldTypeface(base)
        }
    }

    fun upViewSize(width: Int, height: Int) {
        if (width > 0 && height > 0) {
            viewWidth = width
            viewHeight = height
        }
    }

    fun setViewSize(width: Int, height: Int) = upViewSize(width, height)

    /** Drops the laid-out chapters, which were paginated with the old style or insets, and takes the style again. */
    fun clearCache() {
        upStyle()
        ReadBook.clearTextChapters()
    }

    /** Lays the open document's chapters out again with the current style. */
    fun reloadChapters() {
        clearCache()
        ReadBook.loadContent(resetPageOffset = false)
    }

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
        textChapter.htmlChapter = chapterContent.htmlChapter
        textChapter.layoutJob = scope.launch(Dispatchers.Default) {
            try {
                layoutInto(textChapter, displayTitle, chapterContent.textList, chapterContent.paragraphMetadata)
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

    private suspend fun layoutInto(
        textChapter: TextChapter,
        title: String,
        paragraphs: List<String>,
        metadata: List<BookParagraphMetadata>,
    ) {
        layoutLines(textChapter, title, paragraphs, metadata) { yield() }
    }

    private inline fun layoutLines(
        textChapter: TextChapter,
        title: String,
        paragraphs: List<String>,
        metadata: List<BookParagraphMetadata> = emptyList(),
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
        // Index shift from a body line to its paragraph in [paragraphs] (and [metadata]).
        val prepended = if (body !== paragraphs) 1 else 0
        // A bilingual paragraph's translation follows its original as a paragraph of translation lines.
        val displayed = body.flatMapIndexed { pIndex, paragraph ->
            val translation = metadata.getOrNull(pIndex - prepended)?.translationText?.takeIf { pIndex >= titleCount && it.isNotEmpty() }
            listOfNotNull(Triple(pIndex, paragraph, false), translation?.let { Triple(pIndex, it, true) })
        }

        displayed.forEach { (pIndex, paragraph, isTranslated) ->
            val isTitle = pIndex < titleCount
            val paint = if (isTitle) titlePaint else contentPaint
            val fm = paint.fontMetrics
            val textHeight = fm.descent - fm.ascent
            val lineHeight = textHeight * (1f + lineSpacingExtra)
            paragraphNum++
            // The first line of a body paragraph starts after the indent (drawn as space, not text). A paragraph
            // that carries its own (TXT and online text open with ideographic spaces) keeps those characters, so
            // positions stay the text's, but only the indent's count of them takes room; the others are hidden.
            val lead = if (isTitle) 0 else paragraph.length - paragraph.trimStart('\u3000').length
            val hidden = (lead - ReaderStyleConfig.paragraphIndent.length).coerceAtLeast(0)
            val indent = if (isTitle || paragraph.isEmpty() || lead > 0) 0f else paint.measureText(ReaderStyleConfig.paragraphIndent)
            val pieces = breakLines(paragraph, paint, width, indent - paint.measureText(paragraph, 0, hidden))
            var pieceOffset = 0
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
                val startX = paddingLeft + if (lIndex == 0) indent else 0f
                // Justified lines spread the free width (beside the columns' own widths) over the gaps
                // between characters; a paragraph's last line stays ragged; the spaces a line ends with take no part.
                val skip = if (lIndex == 0) hidden else 0
                val shown = piece.trimEnd(' ').drop(skip)
                val gap = if (ReaderStyleConfig.textJustify && !isEnd && !isTitle && shown.length > 1) {
                    ((paddingLeft + width - startX - shown.sumOf { paint.measureText(it.toString()).toDouble() }.toFloat()) / (shown.length - 1)).coerceAtLeast(0f)
                } else 0f
                addCharColumns(line, piece, paint, startX, gap, skip)
                // Source mapping: the metadata of body paragraph n (translations have no source chars).
                val meta = if (isTitle) null else metadata.getOrNull(pIndex - prepended)
                line.displayParagraphOffset = pieceOffset
                if (!isTitle) line.sourceParagraphIdx = meta?.sourceParagraphIndex ?: (pIndex - prepended)
                if (meta != null) {
                    line.isTranslation = meta.isTranslation || isTranslated
                    line.isBilingualTranslation = isTranslated
                    if (!line.isTranslation) {
                        line.sourceChapterPosition = meta.sourceStart + pieceOffset
                        line.sourceCharSize = piece.length
                    }
                } else if (!isTitle) {
                    // Without metadata the chapter's own text is the source (a prepended title is not in it).
                    line.sourceChapterPosition = chapterPos - prepended * (title.length + 1)
                    line.sourceCharSize = piece.length
                }
                pieceOffset += piece.length
                page.lines.add(line)
                pageText.append(piece)
                // A bilingual translation takes no chapter chars (as in TextPage.charSize): positions stay the original's.
                if (!isTranslated) chapterPos += piece.length
                if (isEnd) {
                    pageText.append('\n')
                    if (!isTranslated) chapterPos += 1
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

    /**
     * Splits [text] into pieces no wider than [width]; an empty paragraph gives one empty line. A cut
     * inside a word (non-CJK characters on both sides) moves back after the line's last space; a word
     * longer than the line, and CJK text, break where the width ends.
     */
    fun breakLines(text: String, paint: TextPaint, width: Float, firstLineIndent: Float = 0f): List<String> {
        if (text.isEmpty()) return listOf("")
        val out = ArrayList<String>()
        var start = 0
        while (start < text.length) {
            val lineWidth = if (start == 0) (width - firstLineIndent).coerceAtLeast(1f) else width
            var count = paint.breakText(text, start, text.length, true, lineWidth, null)
            if (count <= 0) count = 1
            val end = start + count
            if (end < text.length && text[end].isInWord() && text[end - 1].isInWord()) {
                val space = text.lastIndexOf(' ', end - 1)
                if (space > start) count = space + 1 - start
            }
            // A space the cut falls before stays at the end of this line (drawn as nothing), not at the next one's start.
            while (start + count < text.length && text[start + count] == ' ') count++
            out.add(text.substring(start, start + count))
            start += count
        }
        return out
    }

    private fun Char.isInWord() = this != ' ' && code < 0x2E80

    /** The first [hidden] characters of [text] get columns with no width (a hidden indent). */
    private fun addCharColumns(line: TextLine, text: String, paint: TextPaint, startX: Float, gap: Float, hidden: Int = 0) {
        var x = startX
        text.forEachIndexed { i, ch ->
            val w = if (i < hidden) 0f else paint.measureText(ch.toString())
            line.addColumn(TextColumn(x, x + w, ch.toString()))
            if (i >= hidden) x += w + gap
        }
    }
}
