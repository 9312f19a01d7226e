package com.solviria.reader.nativ.legado.ui.book.read.page

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.solviria.reader.nativ.legado.data.entities.BookProgress
import com.solviria.reader.nativ.legado.model.ReadBook
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.PageDirection
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPos
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.PageProvider
import delegate.PageDelegate
import navigation.PageNavigator
import readview.OverrideContext
import readview.ScrollTriggerState
import touch.TouchInfo

/**
 * The reading surface: three page slots (previous, current, next) filled from [ReadBook]; a tap
 * on the left third turns back, on the right third turns forward, in the middle is passed on.
 */
class ReadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** What the host hears from the reading surface. */
    interface ReadViewCallback {
        val isReading: Boolean
        fun onLoadStart()
        fun onLoadEnd()
        fun onChapterChanged()
        fun onPageScrolled()
        fun onPageTap()
        fun onSelectionCleared()
        fun onRefresh()
        fun onSearchWord(searchWord: String)
        fun onResume()
        fun onProgressChanged(progress: BookProgress)
    }

    var callBack: ReadViewCallback? = null

    val prevPage = PageView(context)
    val curPage = PageView(context)
    val nextPage = PageView(context)

    /** Default page-turn animation length, in ms. */
    var defaultAnimationSpeed: Int = 300

    private var scrollMode = false
    private var animating = false
    private var downX = 0f
    private var downY = 0f

    init {
        // Neighbours sit under the current page; only the current page is visible at rest.
        addView(nextPage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(prevPage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(curPage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        prevPage.visibility = INVISIBLE
        nextPage.visibility = INVISIBLE
    }

    fun isScrollMode(): Boolean = scrollMode

    fun isAnimating(): Boolean = animating

    /** Switches between paged (false) and scrolled (true) reading. */
    fun upPageAnim(upRecorder: Boolean = false) {
        scrollMode = upRecorder && scrollMode
        refreshPages()
    }

    /** The page [relativePosition] steps from the current one, from the laid-out chapters. */
    fun pageAt(relativePosition: Int): TextPage {
        val chapter = ReadBook.curTextChapter ?: return TextPage(text = ReadBook.msg ?: "").format()
        val index = ReadBook.durPageIndex + relativePosition
        return when {
            index in 0 until chapter.pageSize -> chapter.getPage(index)!!
            index < 0 -> ReadBook.prevTextChapter?.let { it.getPage(it.lastIndex) }
                ?: TextPage(title = chapter.title).format()
            else -> ReadBook.nextTextChapter?.getPage(0) ?: TextPage(title = chapter.title).format()
        }
    }

    /** Fills the three slots from the reading state. */
    fun refreshPages() {
        prevPage.setContent(pageAt(-1))
        curPage.setContent(pageAt(0))
        nextPage.setContent(pageAt(1))
    }

    /** Fills the page slots again from the reading state. */
    fun refreshPage() = refreshPages()

    /** Drops the pages' cached line drawing (decorations changed) and redraws them. */
    fun resetPageDrawing() {
        listOf(prevPage, curPage, nextPage).forEach { it.contentTextView.textPage.invalidateAll() }
        redrawPages()
    }

    /** Drops the laid-out chapters so they are laid out again (e.g. the view size changed). */
    fun clearLayoutCache() = ChapterProvider.clearCache()

    /** With false, ends any text selection on the pages. */
    fun setTextSelected(selected: Boolean) {
        if (!selected) clearSelection()
    }

    /** Redraws what is drawn over the text (selection, highlights). */
    fun refreshOverlay() = redrawPages()

    /** The reading state as a [PageNavigator]: the chapters [ReadBook] holds and its page. */
    private val readBookNavigator = object : PageNavigator {
        override val currentChapter: TextChapter? get() = ReadBook.curTextChapter
        override val nextChapter: TextChapter? get() = ReadBook.nextTextChapter
        override val prevChapter: TextChapter? get() = ReadBook.prevTextChapter
        override val pageIndex: Int get() = ReadBook.durPageIndex
        override fun moveToPage(relativePosition: Int, resetPageOffset: Boolean) {
            this@ReadView.moveToPage(relativePosition)
        }
        override fun canScrollPrev(): Boolean = ReadBook.durPageIndex > 0 || ReadBook.durChapterIndex > 0
        override fun canScrollNext(): Boolean {
            val chapter = ReadBook.curTextChapter ?: return false
            return ReadBook.durPageIndex < chapter.pageSize - 1 || ReadBook.durChapterIndex < ReadBook.chapterSize - 1
        }
    }

    /** Whether a page turn has something to show. */
    val pageFactory = PageProvider(readBookNavigator)

    fun redrawPages() {
        prevPage.contentTextView.invalidate()
        curPage.contentTextView.invalidate()
        nextPage.contentTextView.invalidate()
    }

    /** Re-reads the pages after the state moved [relativePosition] pages. */
    fun upContent(relativePosition: Int = 0, resetPageOffset: Boolean = true) {
        refreshPages()
        if (relativePosition != 0 || resetPageOffset) callBack?.onPageScrolled()
    }

    fun refresh(relativePosition: Int = 0, resetOffset: Boolean = true) {
        upContent(relativePosition, resetOffset)
        callBack?.onRefresh()
    }

    fun refreshContent() = refreshPages()

    /** The view changed size: pages are laid out again for it. */
    fun refreshLayout() {
        ChapterProvider.upViewSize(width, height)
        ReadBook.relayoutCurrent()
        callBack?.onRefresh()
    }

    fun invalidateContent() = redrawPages()

    /** Turns [relativePosition] pages (1 forward, -1 back, 0 stays) and redraws. */
    fun moveToPage(relativePosition: Int = 0, animate: Boolean = true): Boolean {
        animating = animate && relativePosition != 0
        val moved = when {
            relativePosition > 0 -> ReadBook.moveToNextPage()
            relativePosition < 0 -> ReadBook.moveToPrevPage()
            else -> true
        }
        refreshPages()
        animating = false
        return moved
    }

    fun moveToPosition(relativePosition: Int = 0, resetPageOffset: Boolean = true) =
        upContent(relativePosition, resetPageOffset)

    fun turnPage(direction: PageDirection): Boolean = when (direction) {
        PageDirection.NEXT -> moveToPage(1)
        PageDirection.PREV -> moveToPage(-1)
        PageDirection.NONE -> false
    }

    fun clearSelection() {
        prevPage.contentTextView.clearSelection()
        curPage.contentTextView.clearSelection()
        nextPage.contentTextView.clearSelection()
        callBack?.onSelectionCleared()
    }

    private var gestureCallback: ScrollTriggerState? = null
    private var overrideContext: OverrideContext? = null
    private var downTime = 0L
    private var longPressed = false

    /** Turns pages with animation (taps, page keys); null while the view is released. */
    var pageDelegate: PageDelegate? = PageDelegate(this)
        private set

    /** The chapter the current page belongs to. */
    val currentChapter: TextChapter? get() = ReadBook.curTextChapter

    /** The page on screen. */
    val curVisiblePage: TextPage get() = curPage.contentTextView.textPage

    val selectText: String get() = curPage.contentTextView.selectedText()

    val selectCharOffsetRangeInChapter: IntRange
        get() = curPage.contentTextView.selectedChapterRange() ?: IntRange.EMPTY

    /** The page the selection starts on (selections stay on the current page). */
    val selectStartTextPage: TextPage get() = curVisiblePage

    val selectionFirstAndLastRect: Pair<RectF?, RectF?> get() = curPage.contentTextView.selectionLineRects()

    fun setReadViewCallback(callback: ScrollTriggerState?) {
        gestureCallback = callback
    }

    fun setReadViewDependency(context: OverrideContext?) {
        overrideContext = context
    }

    /** Turns one page in [direction] without animation. */
    fun moveToPage(direction: PageDirection): Boolean = when (direction) {
        PageDirection.NEXT -> moveToPage(1, animate = false)
        PageDirection.PREV -> moveToPage(-1, animate = false)
        PageDirection.NONE -> false
    }

    /** Takes the text style again and redraws. */
    fun upStyle() {
        ChapterProvider.upStyle()
        redrawPages()
    }

    fun upBackground() = redrawPages()

    fun upTipStyle() = redrawPages()

    fun upPageSlope() = refreshPages()

    /** A new text size changes the pagination: the chapters are laid out again. */
    fun upTextSize() = ChapterProvider.reloadChapters()

    fun upReadProgress() = refreshPages()

    fun upLayoutStyle() = refreshLayout()

    fun upLayout() = refreshLayout()

    fun upPageSize() = refreshLayout()

    /** Drops the selection and shows the reading state as it is now. */
    fun resetView() {
        clearSelection()
        refreshPages()
    }

    /** Lets go of the host's callbacks; the view is not used afterwards. */
    fun release() {
        gestureCallback = null
        overrideContext = null
        pageDelegate = null
        callBack = null
    }

    private fun touchInfoAt(event: MotionEvent, longPress: Boolean): TouchInfo {
        val page = curVisiblePage
        val pos = curPage.contentTextView.positionAt(event.x, event.y)
        return TouchInfo(longPress, page, pos?.let { TextPos(0, it.first, it.second) })
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        gestureCallback?.onTouch(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                downTime = event.eventTime
                longPressed = false
            }
            MotionEvent.ACTION_MOVE -> {
                // Held in place long enough: select the rest of the line under the finger.
                if (!longPressed && event.eventTime - downTime >= LONG_PRESS_MS &&
                    kotlin.math.abs(event.x - downX) < TOUCH_SLOP && kotlin.math.abs(event.y - downY) < TOUCH_SLOP
                ) {
                    longPressed = true
                    onLongPress(event)
                }
            }
            MotionEvent.ACTION_UP -> {
                if (!longPressed && event.eventTime - downTime >= LONG_PRESS_MS) {
                    longPressed = true
                    onLongPress(event)
                    return true
                }
                if (longPressed) return true
                if (curPage.contentTextView.hasSelection) {
                    clearSelection()
                    gestureCallback?.hideTextActionMenu()
                    return true
                }
                if (overrideContext?.canOverride() == false) return true
                if (curPage.contentTextView.dispatchTap(event.x, event.y)) return true
                val third = width / 3f
                when {
                    downX < third -> turnPage(PageDirection.PREV)
                    downX > width - third -> turnPage(PageDirection.NEXT)
                    gestureCallback?.onClick(event, touchInfoAt(event, false)) == true -> Unit
                    else -> callBack?.onPageTap()
                }
            }
        }
        return true
    }

    private fun onLongPress(event: MotionEvent) {
        val pos = curPage.contentTextView.positionAt(event.x, event.y)
        if (pos == null) {
            gestureCallback?.onLongPressEmpty()
            return
        }
        val line = curVisiblePage.lines[pos.first]
        curPage.contentTextView.selectRange(pos.first, pos.second, pos.first, (line.columns.size - 1).coerceAtLeast(pos.second))
        gestureCallback?.onClick(event, touchInfoAt(event, true))
        gestureCallback?.showTextActionMenu()
    }

    private companion object {
        const val LONG_PRESS_MS = 500L
        const val TOUCH_SLOP = 16f
    }
}
