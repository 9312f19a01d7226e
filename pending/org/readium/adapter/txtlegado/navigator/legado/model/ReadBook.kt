package org.readium.adapter.txtlegado.navigator.legado.model

import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.readium.adapter.txtlegado.document.LegadoTxtDocument
import org.readium.r2.shared.publication.txt.TxtDocumentLocator
import org.readium.r2.shared.publication.txt.TxtDocumentRangeLocator

/**
 * Reading state of the TXT (Legado) navigator: the open document, the chapter/character position,
 * the laid-out current chapter and its neighbours, and the highlight decorations. Registered
 * [Callback]s (the document fragment) redraw on every change.
 */
object ReadBook {

    interface Callback {
        fun upContent(relativePosition: Int = 0, resetPageOffset: Boolean = true, success: (() -> Unit)? = null)
        fun pageChanged(pageIndex: Int, totalPages: Int, locator: TxtDocumentLocator)
        fun onLayoutStart()
        fun upPageAnim(upRecorder: Boolean = false)
        fun refreshPage()
    }

    private val callbacks = CopyOnWriteArrayList<Callback>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var loadJob: Job? = null

    @Volatile var document: LegadoTxtDocument? = null
        private set
    @Volatile var durChapterIndex: Int = 0
        private set
    /** Character offset of the reading position in the current chapter. */
    @Volatile var durChapterPos: Int = 0
        private set
    @Volatile var curTextChapter: TextChapter? = null
        private set
    @Volatile var prevTextChapter: TextChapter? = null
        private set
    @Volatile var nextTextChapter: TextChapter? = null
        private set
    /** A message shown on every page instead of the content (e.g. a load error); null for none. */
    @Volatile var msg: String? = null

    /** Highlight decorations by chapter index. */
    private val decorations = HashMap<Int, MutableList<TextDecoration>>()

    val chapterSize: Int get() = document?.chapterCount ?: 0

    val durPageIndex: Int get() = curTextChapter?.getPageIndexByCharIndex(durChapterPos) ?: 0

    fun register(callback: Callback) {
        if (callback !in callbacks) callbacks.add(callback)
    }

    fun unregister(callback: Callback) {
        callbacks.remove(callback)
    }

    /**
     * Opens [document] at the position stored in its book (the view model seeds it from the
     * initial locator); cached chapters of a previous document are dropped.
     */
    fun setDocument(document: LegadoTxtDocument) {
        if (this.document === document) return
        loadJob?.cancel()
        this.document = document
        val book = document.bookData.book
        durChapterIndex = book.durChapterIndex.coerceIn(0, (document.chapterCount - 1).coerceAtLeast(0))
        durChapterPos = book.durChapterPos.coerceAtLeast(0)
        clearTextChapters()
        synchronized(decorations) { decorations.clear() }
    }

    /** -1, 0, 1: the previous, current or next laid-out chapter. */
    fun chapterAt(relativePosition: Int): TextChapter? = when (relativePosition) {
        -1 -> prevTextChapter
        0 -> curTextChapter
        1 -> nextTextChapter
        else -> null
    }

    /** Lays out the current chapter and its neighbours again, then redraws. */
    fun loadContent(resetPageOffset: Boolean) {
        val doc = document ?: return
        clearTextChapters()
        callbacks.forEach { it.onLayoutStart() }
        loadJob?.cancel()
        loadJob = scope.launch {
            val index = durChapterIndex
            curTextChapter = layoutChapter(doc, index)
            if (index != durChapterIndex) return@launch
            callbacks.forEach { it.upContent(0, resetPageOffset) }
            notifyPageChanged()
            prevTextChapter = layoutChapter(doc, index - 1)
            nextTextChapter = layoutChapter(doc, index + 1)
            callbacks.forEach { it.upContent(0, false) }
        }
    }

    private suspend fun layoutChapter(doc: LegadoTxtDocument, index: Int): TextChapter? {
        if (index !in 0 until doc.chapterCount) return null
        val text = doc.extractChapterText(index).getOrNull().orEmpty()
        val title = doc.chapters.getOrNull(index)?.title.orEmpty()
        val paragraphs = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val chapter = BookChapter(title = title, index = index)
        return ChapterProvider.getTextChapter(chapter, title, paragraphs, doc.chapterCount)
    }

    /** Moves the reading position to [chapterIndex] / [charOffsetInChapter] and reloads. */
    fun setProgress(chapterIndex: Int, charOffsetInChapter: Int) {
        val count = chapterSize
        if (count == 0) return
        val index = chapterIndex.coerceIn(0, count - 1)
        val pos = charOffsetInChapter.coerceAtLeast(0)
        if (index == durChapterIndex && curTextChapter != null) {
            durChapterPos = pos
            callbacks.forEach { it.upContent(0, true) }
            notifyPageChanged()
            return
        }
        durChapterIndex = index
        durChapterPos = pos
        loadContent(resetPageOffset = true)
    }

    /** Sets the page of the current chapter; the position becomes the page's first character. */
    fun setPageIndex(index: Int) {
        val chapter = curTextChapter ?: return
        val pageIndex = index.coerceIn(0, (chapter.pageSize - 1).coerceAtLeast(0))
        durChapterPos = chapter.getReadLength(pageIndex)
        notifyPageChanged()
    }

    fun moveToNextChapter(upContent: Boolean, upContentInPlace: Boolean = true): Boolean {
        if (durChapterIndex >= chapterSize - 1) return false
        durChapterIndex++
        durChapterPos = 0
        prevTextChapter = curTextChapter
        curTextChapter = nextTextChapter
        nextTextChapter = null
        shiftedLoad(upContent, upContentInPlace, 1)
        return true
    }

    fun moveToPrevChapter(upContent: Boolean, toLast: Boolean = true, upContentInPlace: Boolean = true): Boolean {
        if (durChapterIndex <= 0) return false
        durChapterIndex--
        nextTextChapter = curTextChapter
        curTextChapter = prevTextChapter
        prevTextChapter = null
        durChapterPos = if (toLast) curTextChapter?.lastPage?.chapterPosition ?: 0 else 0
        shiftedLoad(upContent, upContentInPlace, -1)
        return true
    }

    /** After a chapter move: lays out what is missing and redraws when asked. */
    private fun shiftedLoad(upContent: Boolean, upContentInPlace: Boolean, direction: Int) {
        val doc = document ?: return
        if (curTextChapter == null) {
            loadContent(resetPageOffset = true)
            return
        }
        if (upContent && upContentInPlace) callbacks.forEach { it.upContent(direction, false) }
        notifyPageChanged()
        val index = durChapterIndex
        scope.launch {
            if (direction > 0) nextTextChapter = layoutChapter(doc, index + 1)
            else prevTextChapter = layoutChapter(doc, index - 1)
            if (upContent && index == durChapterIndex) callbacks.forEach { it.upContent(0, false) }
        }
    }

    private fun notifyPageChanged() {
        val chapter = curTextChapter ?: return
        val locator = TxtDocumentLocator(chapterIndex = durChapterIndex, charOffsetInChapter = durChapterPos)
        callbacks.forEach { it.pageChanged(durPageIndex, chapter.pageSize, locator) }
    }

    /** True when [locator] overlaps the characters shown on [page]. */
    fun isLocatorVisible(locator: TxtDocumentRangeLocator, page: TextPage?): Boolean {
        val shown = page ?: return false
        val chapterIndex = shown.textChapter?.position ?: shown.chapterIndex
        if (locator.chapterIndex != chapterIndex) return false
        val range = shown.chapterRange
        val end = if (locator.charEndOffsetInChapter >= 0) locator.charEndOffsetInChapter else locator.charStartOffsetInChapter + 1
        return locator.charStartOffsetInChapter < range.last + 1 && end > range.first
    }

    fun addDecoration(decoration: TextDecoration) {
        synchronized(decorations) { decorations.getOrPut(decoration.chapterIndex) { mutableListOf() }.add(decoration) }
    }

    fun removeDecoration(decoration: TextDecoration) {
        synchronized(decorations) { decorations[decoration.chapterIndex]?.remove(decoration) }
    }

    /** Decorations of [chapterIndex], for drawing its pages. */
    fun decorationsOf(chapterIndex: Int): List<TextDecoration> =
        synchronized(decorations) { decorations[chapterIndex]?.toList().orEmpty() }

    private fun clearTextChapters() {
        prevTextChapter = null
        curTextChapter = null
        nextTextChapter = null
    }
}
