package com.solviria.reader.nativ.legado.ui.book.read.page.entities

import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.LayoutProgressListener
import kotlinx.coroutines.Job
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A chapter as it is laid out into pages. Pages arrive one by one while layout runs (possibly
 * off the main thread); [isCompleted] turns true once the last one is in.
 */
class TextChapter(
    val chapter: BookChapter,
    val position: Int,
    val title: String,
    val chaptersSize: Int,
) {
    private val pageList = CopyOnWriteArrayList<TextPage>()

    @Volatile
    @get:JvmName("getIsCompleted")
    @set:JvmName("setIsCompleted")
    var isCompleted: Boolean = false

    /** Same as [isCompleted]; a layout that failed is marked completed too, so no one waits for more pages. */
    var completed: Boolean
        get() = isCompleted
        set(value) { isCompleted = value }

    /** The online HTML chapter this text was laid out from; null for local books. */
    @Volatile
    var htmlChapter: com.solviria.reader.nativ.online.HtmlChapter? = null

    /** A listener set after layout finished still hears how it ended (set as a property or by [setProgressListener]). */
    @Volatile
    var progressListener: LayoutProgressListener? = null
        set(listener) {
            field = listener
            if (listener != null && isCompleted) {
                layoutError?.let { listener.onLayoutException(it) } ?: listener.onLayoutCompleted()
            }
        }

    @Volatile
    private var layoutError: Throwable? = null

    /** The job laying out this chapter, cancelled by [cancelLayout]. */
    @Volatile
    var layoutJob: Job? = null

    /** Set when a turn back from the next chapter should land on this chapter's last page. */
    @Volatile
    var pendingLandAtLastPage: Boolean = false

    /** Revision of the highlight decorations last applied to this chapter's columns. */
    @Volatile
    var appliedHighlightDecorationRevision: Long? = null

    private val contentSnapshot = CompletedChapterContentSnapshot()

    /** Translation source: the text the paragraphs came from, and each paragraph's range in it. */
    var translationSourceContent: String? = null
        private set
    var translationSourceRanges: List<IntRange> = emptyList()
        private set

    val pages: List<TextPage> get() = pageList

    val pageSize: Int get() = pageList.size

    val lastIndex: Int get() = pageList.size - 1

    fun isCompleted(): Boolean = isCompleted

    fun pagesSnapshot(): List<TextPage> = pageList.toList()

    fun getPage(index: Int): TextPage? = pageList.getOrNull(index)

    @JvmName("titleText")
    fun getTitle(): String = title

    fun isLastIndex(index: Int): Boolean = isCompleted && index >= pageList.size - 1

    /** Last page laid out so far (the chapter may still grow while it is not completed). */
    val lastPage: TextPage? get() = pageList.lastOrNull()

    fun isLastIndexCurrent(index: Int): Boolean = index >= pageList.size - 1

    @JvmName("assignProgressListener")
    fun setProgressListener(listener: LayoutProgressListener?) {
        progressListener = listener
    }

    /** Called by the layout for each finished page, in order. */
    fun addPage(page: TextPage) {
        page.index = pageList.size
        page.textChapter = this
        page.chapterIndex = position
        page.chapterSize = chaptersSize
        if (page.title.isEmpty()) page.title = title
        pageList.add(page)
        progressListener?.onLayoutPageCompleted(page.index, page)
    }

    fun completeLayout() {
        isCompleted = true
        progressListener?.onLayoutCompleted()
    }

    fun failLayout(e: Throwable) {
        layoutError = e
        isCompleted = true
        progressListener?.onLayoutException(e)
    }

    fun cancelLayout() {
        layoutJob?.cancel()
        layoutJob = null
        progressListener = null
    }

    /** Chars of the chapter before page [pageIndex]. */
    fun getReadLength(pageIndex: Int): Int {
        var length = 0
        for (i in 0 until pageIndex.coerceAtMost(pageList.size)) length += pageList[i].charSize
        return length
    }

    /** The page holding the char offset [charIndex]; the last page for offsets past the end. */
    fun getPageIndexByCharIndex(charIndex: Int): Int {
        if (pageList.isEmpty()) return -1
        var length = 0
        pageList.forEachIndexed { index, page ->
            length += page.charSize
            if (length > charIndex) return index
        }
        return pageList.size - 1
    }

    fun getPageByReadPos(readPos: Int): TextPage? = getPage(getPageIndexByCharIndex(readPos))

    /** The chapter's text ([getContent]). */
    @get:JvmName("contentText")
    val content: String get() = getContent()

    /** The whole laid-out text, cached once layout has finished. */
    fun getContent(): String = contentSnapshot.getOrBuild(isCompleted) {
        buildString { pageList.forEach { append(it.text) } }
    }

    /**
     * The text to read aloud from page [pageIndex] on: only that page when [pageSplit], else to
     * the chapter's end; [startPos] chars of the first page are skipped.
     */
    fun getNeedReadAloud(pageIndex: Int, pageSplit: Boolean, startPos: Int): String {
        val sb = StringBuilder()
        val end = if (pageSplit) (pageIndex + 1).coerceAtMost(pageList.size) else pageList.size
        for (i in pageIndex.coerceAtLeast(0) until end) sb.append(pageList[i].text)
        return if (startPos in 1..sb.length) sb.substring(startPos) else sb.toString()
    }

    fun installTranslationSource(sourceContent: String, sourceRanges: List<IntRange>) {
        translationSourceContent = sourceContent
        translationSourceRanges = sourceRanges
    }
}
