package com.solviria.reader.nativ.legado.ui.book.read.page

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import com.solviria.reader.nativ.legado.data.entities.BookProgress
import com.solviria.reader.nativ.legado.model.ReadBook
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.PageDirection
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider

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

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val third = width / 3f
                when {
                    downX < third -> turnPage(PageDirection.PREV)
                    downX > width - third -> turnPage(PageDirection.NEXT)
                    else -> callBack?.onPageTap()
                }
            }
        }
        return true
    }
}
