/*
 * Turns taps and scroll gestures into page navigation on a DirectionalPagerAdapter and reports
 * taps that cannot turn a page to an optional listener. A horizontal tap calls prevPage or
 * nextPage, swapping the two when the adapter reports RTL. When that turn returns false, the
 * listener receives onTapAtStart or onTapAtEnd with TapEdge.Horizontal. Scroll-left and
 * scroll-right first set the page-turn reversal flag, then scroll a VerticalTextPagerAdapter by
 * half the visible view height. Forward taps are dropped while the current vertical page's layout
 * is scrolling.
 */
package com.solviria.app.reader.page

import android.graphics.Rect
import android.util.Log

/**
 * isPageTurnReversed is written by onScrollLeft, onScrollRight and setIsPageTurnReversed, and is
 * read by the forward-tap logging; the initial page index is fetched from the suspend provider
 * each time it is asked for.
 */
open class DirectionalNavigationAdapterWithListener(
    override val pagerAdapter: DirectionalPagerAdapter,//extends BasicPagerAdapter<T>
    private val initialPageProvider: suspend () -> Int,
    private var isPageTurnReversed: Boolean = false,
    private val listener: OnTapEdgeListener? = null,
) : BasicPagerNavigationAdapter {

    enum class TapEdge {
        Horizontal,
        Vertical
    }

    /**
     * These suspend callbacks are invoked from the tap handlers, which ignore the Boolean results
     * and report the tap as handled themselves.
     */
    interface OnTapEdgeListener {
        suspend fun onTapAtStart(tapEdge: TapEdge?): Boolean
        suspend fun onTapAtEnd(tapEdge: TapEdge?): Boolean
        suspend fun onTapOutside(): Boolean
    }


    /**
     * 获取初始页面索引
     */
    override suspend fun getInitialPageIndex(): Int {
        return initialPageProvider()
    }

    /**
     * 初始化分页适配器
     * 初始化垂直方向的 PageView 和第一个 TextView
     */
    override fun onCreatePagerAdapter() {
        pagerAdapter.onCreatePage1()
        pagerAdapter.onCreatePagerAdapter()
    }

    /**
     * 处理点击水平方向内容区域
     */
    override suspend fun onTapContentHorizontal(direction: Int): Boolean {
        Log.e("nav_debug","向${if (direction > 0) "右" else "左"}方向，水平滚动");
        val currentPageIndex = pagerAdapter.getCurrentPageIndex()
        // A positive direction turns back in RTL and forward otherwise; for example, an LTR tap
        // with direction +1 on the last page makes nextPage return false, so
        // onTapAtEnd(Horizontal) fires.
        if (direction > 0) {
            if (pagerAdapter.isRtl()) {
                // RTL模式下进行上一页操作
                val handledPrevious = prevPage()
                if (!handledPrevious) {
                    listener?.onTapAtEnd(TapEdge.Horizontal)
                    return true
                }
            } else {
                // 非RTL模式下进行下一页操作
                val handledNext = nextPage()
                if (!handledNext) {
                    listener?.onTapAtEnd(TapEdge.Horizontal)
                    return true
                }
            }
        }
        // A negative direction mirrors the branch above and reports the start edge; a direction of
        // 0 matches neither branch and turns no page.
        if (direction < 0) {
            if (pagerAdapter.isRtl()) {
                // RTL模式下进行下一页操作
                val handledPrevious = nextPage()
                if (!handledPrevious) {
                    listener?.onTapAtStart(TapEdge.Horizontal)
                    return true
                }
            } else {
                // 非RTL模式下进行上一页操作
                val handledNext = prevPage()
                if (!handledNext) {
                    listener?.onTapAtStart(TapEdge.Horizontal)
                    return true
                }
            }
        }
        // Reached after a successful turn or when direction is 0, so every path reports the tap as
        // consumed.
        return true
    }

    /**
     * 处理向左滚动事件（从右到左滑动）
     */
    override suspend fun onScrollLeft(fromPageIndex: Int): Boolean {
        setIsPageTurnReversed(false)
        onScrollHorizontal(fromPageIndex, -1)
        return true
    }

    /**
     * 处理向右滚动事件（从左到右滑动）
     */
    override suspend fun onScrollRight(fromPageIndex: Int): Boolean {
        setIsPageTurnReversed(true)
        onScrollHorizontal(fromPageIndex, +1)
        return true
    }

    /**
     * 处理水平滚动逻辑
     * @param fromPageIndex 当前页面索引
     * @param direction 滚动方向（负数向左，正数向右）
     */
    open suspend fun onScrollHorizontal(fromPageIndex: Int, direction: Int) {
        // 获取当前页面视图的可见矩形区域
        val view = (pagerAdapter as? BasicPagerAdapter<*>)?.getCurrentView()
        // If the adapter is not a BasicPagerAdapter or has no current view, the rect stays empty,
        // its height is 0 and the threshold becomes 0.
        val viewRect = Rect()
        view?.getGlobalVisibleRect(viewRect)

        // 仅处理垂直分页适配器
        val pagerAdapter = this.pagerAdapter as? VerticalTextPagerAdapter // 如果是垂直分页适配器，直接使用
            ?: return

        // 允许的阈值是当前页面可见高度的50%
        val threshold = (viewRect.height() * .5).toInt()

        // 无法向该方向滚动时直接返回
        if (!pagerAdapter.canScroll(direction != +1)) return

        // 目标区域以当前页面的可见区域为基础
        val toPageRect = Rect(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom)

        // With a rect from top 100 to bottom 900 and a threshold of 400, direction -1 moves top to
        // -300, and any other direction moves bottom to 1300.
        if (direction < 0)
            toPageRect.top -= threshold
        else
            toPageRect.bottom += threshold

        // 滚动到目标区域
        pagerAdapter.scrollToRect(rect = toPageRect)
    }

    /**
     * 处理点击方向为Next的情况
     */
    override suspend fun onTapForwardNext(): Boolean {
        Log.e("nav_debug","tap = " + (if (isPageTurnReversed) "右" else "左") + ",向右或下方" + "滚动 " + (if (isPageTurnReversed) "右" else "左") + "C D D D D");
        return onTapForward(+1)
    }

    /**
     * 处理点击方向为Previous的情况
     */
    override suspend fun onTapForwardPrevious(): Boolean {
        Log.e("nav_debug","tap = " + (if (isPageTurnReversed) "右" else "左") + ",向左或上方" + "滚动 " + (if (isPageTurnReversed) "右" else "左") + "C D D D D");
        return onTapForward(-1)
    }

    /**
     * 处理向前点击逻辑
     * @param direction 点击方向
     */
    open suspend fun onTapForward(direction: Int): Boolean {
        // 垂直方向且当前页正在滚动时忽略点击
        if (pagerAdapter.getOrientation() == BasicPagerAdapter.VERTICAL) {
            val currentPageIndex = pagerAdapter.getCurrentPageIndex()
            // While the current page's layout is mid-scroll, the tap is swallowed and reported as
            // handled.
            if (pagerAdapter.getTextLayoutInfo(currentPageIndex).isScrolling()) {
                return true
            }
        }
        // 执行标准的向前滚动处理
        return onTapForwardDefault(direction)
    }

    /**
     * 默认处理向前点击逻辑，调用基类方法处理
     * @param direction 点击方向
     */
    override suspend fun onTapForwardDefault(direction: Int): Boolean {
        // Delegates to the BasicPagerNavigationAdapter default so subclasses can override this
        // step separately from the scrolling check.
        return super.onTapForwardDefault(direction)
    }

    /**
     * 设置页面翻转方向是否反转
     * @param reversed true表示反转，false表示不反转
     */
    fun setIsPageTurnReversed(reversed: Boolean) {
        isPageTurnReversed = reversed
    }
}
