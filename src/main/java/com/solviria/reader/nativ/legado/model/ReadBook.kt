package com.solviria.reader.nativ.legado.model

import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutProgressListener
import java.util.concurrent.CopyOnWriteArrayList
import com.solviria.reader.nativ.codec.NativeChapterLocations
import org.readium.r2.shared.publication.Locator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.readium.adapter.txtlegado.document.LegadoTxtDocument
import org.readium.adapter.txtlegado.navigator.legado.model.TextDecoration
import org.readium.r2.shared.publication.txt.TxtDocumentLocator
import org.readium.r2.shared.publication.txt.TxtDocumentRangeLocator

/**
 * The reading state the engine shares with its view: the open [book], the chapter and char
 * position the reader is at, and the laid-out current, previous and next chapters. Page turns
 * move [durChapterPos] page by page and cross into the neighbouring chapter at either end.
 * A TXT book opened with [setDocument] is laid out here from its [document]; registered
 * [Listener]s (the TXT document fragment) redraw on every change.
 */
object ReadBook {

    /** What a registered TXT view is told: redraw, page changed, layout started. */
    interface Listener {
        fun upContent(relativePosition: Int = 0, resetPageOffset: Boolean = true, success: (() -> Unit)? = null)
        fun pageChanged(pageIndex: Int, totalPages: Int, locator: TxtDocumentLocator)
        fun onLayoutStart()
        fun upPageAnim(upRecorder: Boolean = false)
        fun refreshPage()
    }

    private val listeners = CopyOnWriteArrayList<Listener>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var loadJob: Job? = null

    /** The open TXT document; null when the host opens chapters itself through [callBack]. */
    @Volatile var document: LegadoTxtDocument? = null
        private set

    /** Highlight decorations by chapter index. */
    private val decorations = HashMap<Int, MutableList<TextDecoration>>()

    /** What the view and its host are told when the reading state changes. */
    interface CallBack : LayoutProgressListener {
        fun upContent(relativePosition: Int = 0, resetPageOffset: Boolean = true, success: (() -> Unit)? = null)
        fun upPageAnim(upRecorder: Boolean = false) {}
        fun notifyBookChanged() {}
        fun pageChanged() {}
        fun loadChapterList(book: Book) {}
        /** Opens chapter [index] at char [position]; false when the host can't. */
        fun openChapter(index: Int, position: Int, success: (() -> Unit)? = null): Boolean
        /** Shows the current position again after a change that reflowed the pages. */
        fun jumpToPage() { upContent(0, true) }
    }

    @Volatile var book: Book? = null
    @Volatile var callBack: CallBack? = null
    @Volatile var chapterSize: Int = 0
    @Volatile var durChapterIndex: Int = 0
    @Volatile var durChapterPos: Int = 0
    @Volatile var curTextChapter: TextChapter? = null
    @Volatile var prevTextChapter: TextChapter? = null
    @Volatile var nextTextChapter: TextChapter? = null
    /** A message shown instead of content (loading, error); null when content is shown. */
    @Volatile var msg: String? = null
    @Volatile var chapterList: List<BookChapter>? = null
    /** 1 when the volume keys turn pages. */
    @Volatile var volumeKeyPageTurnMode: Int = 0
    /** Set when highlight decorations changed while a chapter was being laid out. */
    @Volatile var isPendingHighlightUpdate: Boolean = false

    val pageCount: Int get() = curTextChapter?.pageSize ?: 0

    /** The next chapter's layout, finished or running; null when none was started. */
    fun pendingNextLayout(): TextChapter? = nextTextChapter

    /** The previous chapter's layout, finished or running; null when none was started. */
    fun pendingPrevLayout(): TextChapter? = prevTextChapter

    /** The current chapter's layout, finished or running; null when none was started. */
    fun loadingCurrent(): TextChapter? = curTextChapter

    /** Installs a next chapter laid out ahead of time. */
    fun setPrefetched(textChapter: TextChapter) {
        nextTextChapter = textChapter
    }

    /** The page the reader is on before a turn back into the previous chapter. */
    fun prevPageIndex(): Int = durPageIndex

    /** Moves the position to page [index] of the current chapter without telling the host. */
    fun setPendingPageIndex(index: Int) {
        val chapter = curTextChapter ?: return
        durChapterPos = chapter.getReadLength(index.coerceAtLeast(0))
        book?.durChapterPos = durChapterPos
    }

    /** Makes chapter [index] the current one, at its start, dropping the laid-out chapters. */
    fun moveToChapter(index: Int) {
        clearTextChapters()
        durChapterIndex = index
        durChapterPos = 0
        book?.durChapterIndex = index
        book?.durChapterPos = 0
    }

    /** Goes to char [chapterPos] of chapter [chapterIndex]: in place when it is the current one. */
    fun jumpTo(chapterIndex: Int, chapterPos: Int) {
        if (chapterIndex == durChapterIndex && curTextChapter != null) {
            durChapterPos = chapterPos
            book?.durChapterPos = chapterPos
            callBack?.upContent(0, true)
            callBack?.pageChanged()
        } else {
            openChapter(chapterIndex, chapterPos)
        }
    }

    /** Stops the current chapter's layout so it is made again with the new settings. */
    fun relayoutCurrent() {
        curTextChapter?.cancelLayout()
    }

    /** Stores the reader's place in the book it came from. */
    fun saveReadRecord() {
        val b = book ?: return
        b.durChapterIndex = durChapterIndex
        b.durChapterPos = durChapterPos
        b.durChapterTitle = curTextChapter?.title
    }

    fun clearBookData() {
        clearTextChapters()
        book = null
        chapterList = null
        chapterSize = 0
        durChapterIndex = 0
        durChapterPos = 0
        msg = null
    }

    @JvmName("assignBook")
    fun setBook(book: Book) {
        if (this.book?.bookUrl != book.bookUrl) clearTextChapters()
        this.book = book
        chapterSize = book.totalChapterNum
        durChapterIndex = book.durChapterIndex
        durChapterPos = book.durChapterPos
    }

    fun clearTextChapters() {
        listOfNotNull(prevTextChapter, curTextChapter, nextTextChapter).forEach { it.cancelLayout() }
        prevTextChapter = null
        curTextChapter = null
        nextTextChapter = null
    }

    /** The current page's number in the current chapter, from [durChapterPos]; setting it moves [durChapterPos] to the page's start. */
    var durPageIndex: Int
        get() = curTextChapter?.getPageIndexByCharIndex(durChapterPos)?.coerceAtLeast(0) ?: 0
        set(value) {
            durChapterPos = curTextChapter?.getReadLength(value.coerceAtLeast(0)) ?: 0
            book?.durChapterPos = durChapterPos
        }

    /** Same as [durPageIndex]. */
    var pageIndex: Int
        get() = durPageIndex
        @JvmName("assignPageIndex")
        set(value) { durPageIndex = value }

    fun currentPage(): TextPage? = curTextChapter?.getPage(durPageIndex)

    /** Chapter [relativePosition] steps from the current one (-1, 0 or 1). */
    fun textChapterAt(relativePosition: Int): TextChapter? = when (relativePosition) {
        -1 -> prevTextChapter
        0 -> curTextChapter
        1 -> nextTextChapter
        else -> null
    }

    /** Puts a laid-out chapter in the slot its index gives relative to the current chapter. */
    fun applyTextChapter(textChapter: TextChapter) {
        when (textChapter.position - durChapterIndex) {
            0 -> curTextChapter = textChapter
            -1 -> prevTextChapter = textChapter
            1 -> nextTextChapter = textChapter
        }
    }

    fun setPageIndex(index: Int) {
        val chapter = curTextChapter ?: return
        durChapterPos = chapter.getReadLength(index.coerceIn(0, (chapter.pageSize - 1).coerceAtLeast(0)))
        book?.durChapterPos = durChapterPos
        callBack?.pageChanged()
        notifyPageChanged()
    }

    fun jumpToPage(index: Int) {
        setPageIndex(index)
        callBack?.upContent(0, true)
    }

    /** Makes [index] the current chapter (its text chapter is set separately). */
    fun setChapterIndex(index: Int) {
        durChapterIndex = index
        book?.durChapterIndex = index
    }

    fun setCurrentChapter(textChapter: TextChapter) {
        curTextChapter = textChapter
    }

    /** Shows page [index] of the current chapter (same as [jumpToPage]). */
    fun skipToPage(index: Int) = jumpToPage(index)

    val curChapter: TextChapter? get() = curTextChapter

    val chapterCount: Int get() = chapterSize

    /** Moves to chapter [index] at char [chapterPos], asking the host to open it. */
    fun openChapter(index: Int, chapterPos: Int = 0, success: (() -> Unit)? = null): Boolean {
        if (index < 0 || (chapterSize > 0 && index >= chapterSize)) return false
        if (index != durChapterIndex) clearTextChapters()
        durChapterIndex = index
        durChapterPos = chapterPos
        book?.durChapterIndex = index
        book?.durChapterPos = chapterPos
        return callBack?.openChapter(index, chapterPos, success) ?: false
    }

    /** Turns one page forward; at the chapter's last page moves into the next chapter. */
    fun moveToNextPage(): Boolean {
        val chapter = curTextChapter ?: return false
        val page = durPageIndex
        if (page < chapter.pageSize - 1) {
            setPageIndex(page + 1)
            callBack?.upContent(1, false)
            return true
        }
        return moveToNextChapter(false)
    }

    /** Turns one page back; at the chapter's first page moves to the previous chapter's end. */
    fun moveToPrevPage(): Boolean {
        curTextChapter ?: return false
        val page = durPageIndex
        if (page > 0) {
            setPageIndex(page - 1)
            callBack?.upContent(-1, false)
            return true
        }
        return moveToPrevChapter(upContent = true, toLast = true)
    }

    fun moveToNextChapter(upContent: Boolean, upContentInPlace: Boolean = true): Boolean {
        if (chapterSize > 0 && durChapterIndex >= chapterSize - 1) return false
        durChapterIndex++
        durChapterPos = 0
        prevTextChapter = curTextChapter
        curTextChapter = nextTextChapter
        nextTextChapter = null
        book?.durChapterIndex = durChapterIndex
        book?.durChapterPos = 0
        if (document != null) {
            shiftedLoad(upContent, upContentInPlace, 1)
            return true
        }
        if (curTextChapter == null) callBack?.openChapter(durChapterIndex, 0)
        else if (upContent) callBack?.upContent(0, true)
        callBack?.pageChanged()
        return true
    }

    fun moveToPrevChapter(upContent: Boolean, toLast: Boolean = true, upContentInPlace: Boolean = true): Boolean {
        if (durChapterIndex <= 0) return false
        durChapterIndex--
        nextTextChapter = curTextChapter
        curTextChapter = prevTextChapter
        prevTextChapter = null
        val chapter = curTextChapter
        durChapterPos = if (toLast && chapter != null) chapter.getReadLength(chapter.lastIndex) else 0
        if (toLast && chapter != null && !chapter.isCompleted) chapter.pendingLandAtLastPage = true
        book?.durChapterIndex = durChapterIndex
        book?.durChapterPos = durChapterPos
        if (document != null) {
            shiftedLoad(upContent, upContentInPlace, -1)
            return true
        }
        if (chapter == null) callBack?.openChapter(durChapterIndex, 0)
        else if (upContent) callBack?.upContent(0, true)
        callBack?.pageChanged()
        return true
    }

    fun register(listener: Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun unregister(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Opens the TXT [document] at the position stored in its book (the view model seeds it from
     * the initial locator); laid-out chapters and decorations of a previous document are dropped.
     */
    @JvmName("openDocument")
    fun setDocument(document: LegadoTxtDocument) {
        if (this.document === document) return
        loadJob?.cancel()
        this.document = document
        val txtBook = document.bookData.book
        chapterSize = document.chapterCount
        durChapterIndex = txtBook.durChapterIndex.coerceIn(0, (document.chapterCount - 1).coerceAtLeast(0))
        durChapterPos = txtBook.durChapterPos.coerceAtLeast(0)
        clearTextChapters()
        synchronized(decorations) { decorations.clear() }
    }

    /** -1, 0, 1: the previous, current or next laid-out chapter. */
    fun chapterAt(relativePosition: Int): TextChapter? = textChapterAt(relativePosition)

    /** Lays out the document's current chapter and its neighbours again, then redraws. */
    fun loadContent(resetPageOffset: Boolean) {
        val doc = document ?: return
        clearTextChapters()
        listeners.forEach { it.onLayoutStart() }
        loadJob?.cancel()
        loadJob = scope.launch {
            val index = durChapterIndex
            val chapter = layoutChapter(doc, index)
            if (index != durChapterIndex) return@launch
            curTextChapter = chapter
            listeners.forEach { it.upContent(0, resetPageOffset) }
            notifyPageChanged()
            val prev = layoutChapter(doc, index - 1)
            if (index != durChapterIndex) return@launch
            prevTextChapter = prev
            val next = layoutChapter(doc, index + 1)
            if (index != durChapterIndex) return@launch
            nextTextChapter = next
            listeners.forEach { it.upContent(0, false) }
        }
    }

    /** Splits chapter [index]'s text into paragraphs and lays them out into pages. */
    private suspend fun layoutChapter(doc: LegadoTxtDocument, index: Int): TextChapter? {
        if (index !in 0 until doc.chapterCount) return null
        val text = doc.extractChapterText(index).getOrNull().orEmpty()
        val title = doc.chapters.getOrNull(index)?.title.orEmpty()
        val paragraphs = text.lines().filter { it.isNotEmpty() }
        val chapter = BookChapter(title = title, index = index)
        return ChapterProvider.getTextChapter(chapter, title, paragraphs, doc.chapterCount)
    }

    /** Moves the TXT reading position to [chapterIndex] / [charOffsetInChapter] and reloads. */
    fun setProgress(chapterIndex: Int, charOffsetInChapter: Int) {
        val count = chapterSize
        if (count == 0) return
        val index = chapterIndex.coerceIn(0, count - 1)
        val pos = charOffsetInChapter.coerceAtLeast(0)
        if (index == durChapterIndex && curTextChapter != null) {
            durChapterPos = pos
            listeners.forEach { it.upContent(0, true) }
            notifyPageChanged()
            return
        }
        durChapterIndex = index
        durChapterPos = pos
        loadContent(resetPageOffset = true)
    }

    /** After a chapter move in a TXT document: lays out what is missing and redraws when asked. */
    private fun shiftedLoad(upContent: Boolean, upContentInPlace: Boolean, direction: Int) {
        val doc = document ?: return
        if (curTextChapter == null) {
            loadContent(resetPageOffset = true)
            return
        }
        if (upContent && upContentInPlace) listeners.forEach { it.upContent(direction, false) }
        notifyPageChanged()
        val index = durChapterIndex
        scope.launch {
            val chapter = layoutChapter(doc, if (direction > 0) index + 1 else index - 1)
            if (index != durChapterIndex) return@launch
            if (direction > 0) nextTextChapter = chapter
            else prevTextChapter = chapter
            if (upContent && index == durChapterIndex) listeners.forEach { it.upContent(0, false) }
        }
    }

    private fun notifyPageChanged() {
        val chapter = curTextChapter ?: return
        if (listeners.isEmpty()) return
        val locator = TxtDocumentLocator(chapterIndex = durChapterIndex, charOffsetInChapter = durChapterPos)
        listeners.forEach { it.pageChanged(durPageIndex, chapter.pageSize, locator) }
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

    /** The laid-out chapter after the current one ([nextTextChapter]). */
    val nextChapter: TextChapter? get() = nextTextChapter

    /** The laid-out chapter before the current one ([prevTextChapter]). */
    val prevChapter: TextChapter? get() = prevTextChapter

    /**
     * Drops the laid-out neighbours and any message before another chapter is committed as the
     * current one: their layouts belong to the old position.
     */
    fun resetFenviRia() {
        prevTextChapter?.cancelLayout()
        nextTextChapter?.cancelLayout()
        prevTextChapter = null
        nextTextChapter = null
        msg = null
    }

    /**
     * Goes to the chapter position [locator] stores (its chapter index and char offset) in [book],
     * the open book; false when another book is open or the locator names no position.
     */
    fun nativeGoToLocator(book: Book, locator: Locator, animated: Boolean, disableInertia: Boolean): Boolean {
        if (this.book?.bookUrl != book.bookUrl) return false
        val range = NativeChapterLocations.read(locator.locations) ?: return false
        jumpTo(range.chapterIndex, range.startOffset)
        return true
    }
}
