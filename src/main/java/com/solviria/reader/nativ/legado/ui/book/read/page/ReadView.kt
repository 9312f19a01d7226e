package com.solviria.reader.nativ.legado.ui.book.read.page

import android.content.Context
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.View
import app.translation.NativeTranslationSelectionCoverage
import app.translation.NativeTranslationSelectionRange
import com.solviria.reader.nativ.legado.help.config.ReaderStyleConfig
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import delegate.FlingPageDelegate
import delegate.WindowedPageDelegate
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
        val isReading: Boolean get() = false
        fun onLoadStart() {}
        fun onLoadEnd() {}
        fun onChapterChanged() {}
        fun onPageScrolled() {}
        fun onPageTap() { showMenu() }
        fun onSelectionCleared() {}
        fun onRefresh() {}
        fun onSearchWord(searchWord: String) { openSearch(searchWord) }
        fun onResume() {}
        fun onProgressChanged(progress: BookProgress) { syncProgress(progress) }
        fun showMenu() {}
        fun stopAutoPage() {}
        fun openChapters() {}
        fun isLockScreenAllowed(): Boolean = false
        fun addBookmark() {}
        fun isPdfPasswordPending(): Boolean = false
        fun onPageContentChanged() {}
        fun openSearch(searchWord: String) {}
        fun startScreenOffTimer() {}
        fun refreshSystemUi() {}
        fun syncProgress(progress: BookProgress) {}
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
        scrollMode = ReaderStyleConfig.isScroll
        if (pageDelegate != null) pageDelegate = if (scrollMode) FlingPageDelegate(this) else WindowedPageDelegate(this)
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
            this@ReadView.turnPages(relativePosition)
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

    /**
     * Shows the pages again after a neighbouring chapter was installed or replaced ([relativePosition]
     * names the page slot it fills: -1, 0 or 1); the reading position stays.
     */
    fun moveToPage(relativePosition: Int = 0, animate: Boolean = true): Boolean {
        refreshPages()
        return true
    }

    /** Turns [relativePosition] pages (1 forward, -1 back, 0 stays) and redraws. */
    fun turnPages(relativePosition: Int, animate: Boolean = true): Boolean {
        animating = animate && relativePosition != 0
        if (animating) onScrollAnimationStateChanged?.onScrollAnimationStateChanged(true)
        val moved = when {
            relativePosition > 0 -> ReadBook.moveToNextPage()
            relativePosition < 0 -> ReadBook.moveToPrevPage()
            else -> true
        }
        refreshPages()
        if (animating) onScrollAnimationStateChanged?.onScrollAnimationStateChanged(false)
        animating = false
        return moved
    }

    fun moveToPosition(relativePosition: Int = 0, resetPageOffset: Boolean = true) =
        upContent(relativePosition, resetPageOffset)

    fun turnPage(direction: PageDirection): Boolean = when (direction) {
        PageDirection.NEXT -> turnPages(1)
        PageDirection.PREV -> turnPages(-1)
        PageDirection.NONE -> false
    }

    fun clearSelection() {
        prevPage.contentTextView.clearSelection()
        curPage.contentTextView.clearSelection()
        nextPage.contentTextView.clearSelection()
        // The handles a long press placed go with the selection.
        listOf(prevPage, curPage, nextPage).forEach { it.cursorLeft.visibility = INVISIBLE; it.cursorRight.visibility = INVISIBLE }
        callBack?.onSelectionCleared()
    }

    private var gestureCallback: ScrollTriggerState? = null
    private var overrideContext: OverrideContext? = null
    private var downTime = 0L
    private var longPressed = false

    /** Turns pages with animation (taps, page keys); null while the view is released. */
    var pageDelegate: PageDelegate? = WindowedPageDelegate(this)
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
        PageDirection.NEXT -> turnPages(1, animate = false)
        PageDirection.PREV -> turnPages(-1, animate = false)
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
        backgroundHolder?.close()
        backgroundHolder = null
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
                if (!longPressed && event.eventTime - downTime >= LONG_PRESS_MS &&
                    kotlin.math.abs(event.x - downX) < TOUCH_SLOP && kotlin.math.abs(event.y - downY) < TOUCH_SLOP
                ) {
                    longPressed = true
                    onLongPress(event)
                    selectionMagnifierTrigger?.invoke(null, null)
                    return true
                }
                if (longPressed) {
                    selectionMagnifierTrigger?.invoke(null, null)
                    return true
                }
                if (curPage.contentTextView.hasSelection) {
                    clearSelection()
                    gestureCallback?.hideTextActionMenu()
                    return true
                }
                if (overrideContext?.canOverride() == false) return true
                if (curPage.contentTextView.dispatchTap(event.x, event.y)) return true
                val third = width / 3f
                val sideTap = ReaderStyleConfig.clickTurnsPage
                when {
                    sideTap && downX < third -> turnPage(if (ReaderStyleConfig.oneHandedTurn) PageDirection.NEXT else PageDirection.PREV)
                    sideTap && downX > width - third -> turnPage(PageDirection.NEXT)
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
        curPage.placeCursors()
        onTextSelectionStarted?.invoke()
        selectionMagnifierTrigger?.invoke(event.rawX, event.rawY)
        gestureCallback?.onClick(event, touchInfoAt(event, true))
        gestureCallback?.showTextActionMenu()
    }

    /** Hears a page or scroll animation start (true) and stop (false). */
    fun interface OnScrollAnimationStateChangedListener {
        fun onScrollAnimationStateChanged(active: Boolean)
    }

    var onScrollAnimationStateChanged: OnScrollAnimationStateChangedListener? = null

    /** Called when a long press starts a text selection. */
    var onTextSelectionStarted: (() -> Unit)? = null

    /**
     * Gestures the host's touch listener feeds in: a scroll counts in scroll mode, a fling turns
     * the page through the [FlingPageDelegate].
     */
    val scrollDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean = scrollMode

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean =
            (pageDelegate as? FlingPageDelegate)?.onUserFling(velocityY) ?: false
    })

    /** In scroll mode, the chapter index and the line being read aloud on the current page. */
    val readAloudPos: Pair<Int, TextLine>?
        get() = curVisiblePage.lines.firstOrNull { it.isReadAloud }?.let { curVisiblePage.chapterIndex to it }

    private var contentDataAttached = false

    /** Whether the page slots show laid-out chapters; attaching fills them from [ReadBook]. */
    fun setContentDataAttached(attached: Boolean) {
        contentDataAttached = attached
        if (attached) refreshPages()
    }

    private var backgroundHolder: PageBackgroundHolder? = null

    /** The page background's source or blur changed: it is built again from [ReaderStyleConfig]. */
    fun updateBackground() {
        backgroundHolder?.close()
        backgroundHolder = PageBackgroundHolder { invalidate() }.also {
            it.resize(width, height)
            background = it.renderedBackground
        }
    }

    /** Same background source with new colours/tint: the background and the pages over it are redrawn. */
    fun updateBackgroundAndCover() {
        updateBackground()
        redrawPages()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        backgroundHolder?.resize(w, h)
    }

    /** Fills the page slots again (text colours changed, layout kept). */
    fun updatePages() = refreshPages()

    /** Puts the paged delegate's window at page [index] of it; [animate] is for the turn there. */
    fun setPageIndex(index: Int, animate: Boolean) {
        (pageDelegate as? WindowedPageDelegate)?.windowPageIndex = index
        if (animate) redrawPages()
    }

    /** Drops the pages' cached drawing so they are drawn again with the new colours. */
    fun resetPageCache() = resetPageDrawing()

    // Text selection (handles, edge drive, magnifier)

    /** True while text is selected on the current page. */
    val isSelecting: Boolean get() = curPage.contentTextView.hasSelection

    /** Height of the band at the top and bottom of a page where a held handle extends the selection. */
    val selectionEdgeFlipThresholdPx: Float get() = 32f * resources.displayMetrics.density

    /** In scroll mode the handles may sit off the current page. */
    val allowsOffPageCursor: Boolean get() = scrollMode

    private var edgeScrollActive = false
    private var edgeDriveProgress = 0f

    fun setEdgeScrollActive(active: Boolean) {
        edgeScrollActive = active
        if (!active) edgeDriveProgress = 0f
    }

    /**
     * A handle is held in the edge band ([direction] 1 bottom, -1 top): the selection end
     * ([endpoint] -1 the start, otherwise the end) moves one line that way each time the
     * accumulated [intensity] (0..1 per frame, deeper into the band is faster) passes a line.
     */
    fun extendSelectionEdge(direction: Int, endpoint: Int, intensity: Float) {
        if (!edgeScrollActive || direction == 0 || !isSelecting) return
        edgeDriveProgress += intensity.coerceIn(0f, 1f) * EDGE_LINES_PER_FRAME
        while (edgeDriveProgress >= 1f) {
            edgeDriveProgress -= 1f
            curPage.moveSelectionEdgeByLine(if (endpoint < 0) -1 else 1, direction)
        }
    }

    private var selectionMagnifierTrigger: ((Float?, Float?) -> Unit)? = null

    /** Shows the magnifier at raw screen (x, y) while a selection is made; nulls hide it. */
    fun setSelectionMagnifierTrigger(trigger: ((Float?, Float?) -> Unit)?) {
        selectionMagnifierTrigger = trigger
    }

    /** The selected translation text as paragraph offsets; null when no translation line is selected. */
    val translationSelectionRange: NativeTranslationSelectionRange?
        get() {
            val lines = curPage.contentTextView.selectedLines().filter { it.first.isTranslation && it.first.sourceParagraphIdx >= 0 }
            if (lines.isEmpty()) return null
            val (first, firstFrom) = lines.first()
            val (last, lastTo) = lines.last()
            return NativeTranslationSelectionRange(
                curVisiblePage.chapterIndex,
                first.sourceParagraphIdx,
                first.displayParagraphOffset + firstFrom.first,
                last.sourceParagraphIdx,
                last.displayParagraphOffset + lastTo.last + 1,
            )
        }

    /** Which paragraphs the selection covers and whether it holds source and/or translation text. */
    val translationSelectionCoverage: NativeTranslationSelectionCoverage?
        get() {
            val lines = curPage.contentTextView.selectedLines().map { it.first }.filter { it.sourceParagraphIdx >= 0 }
            if (lines.isEmpty()) return null
            val containsSource = lines.any { !it.isTranslation }
            val range = selectCharOffsetRangeInChapter.takeIf { containsSource && !it.isEmpty() }
            return NativeTranslationSelectionCoverage(
                curVisiblePage.chapterIndex,
                lines.minOf { it.sourceParagraphIdx },
                lines.maxOf { it.sourceParagraphIdx },
                containsSource,
                lines.any { it.isTranslation },
                range?.first,
                range?.let { it.last + 1 },
            )
        }

    /** Window bounds of the visible selection handles; null when none is shown. */
    fun getSelectionHandleBoundsInWindow(): RectF? {
        var bounds: RectF? = null
        val location = IntArray(2)
        listOf(curPage.cursorLeft, curPage.cursorRight).filter { it.visibility == View.VISIBLE }.forEach { handle ->
            handle.getLocationInWindow(location)
            val rect = RectF(location[0].toFloat(), location[1].toFloat(), (location[0] + handle.width).toFloat(), (location[1] + handle.height).toFloat())
            bounds = bounds?.apply { union(rect) } ?: rect
        }
        return bounds
    }

    private companion object {
        const val LONG_PRESS_MS = 500L
        const val TOUCH_SLOP = 16f
        const val EDGE_LINES_PER_FRAME = 0.25f
    }
}
