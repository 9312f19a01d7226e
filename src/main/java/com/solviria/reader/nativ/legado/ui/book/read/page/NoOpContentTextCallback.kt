/*
 * Implements ContentTextView.ContentTextCallback with members that ignore every event and report
 * an idle state: page index 0, no selection info, nothing selectable, and touches never
 * intercepted. Its pageProvider is built on a private navigator that has no current, next or
 * previous chapter, stays on page 0, ignores moveToPage and refuses to scroll either way.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page

import android.view.MotionEvent
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.PageProvider
import delegate.PageDelegate
import navigation.PageNavigator

/**
 * ContentTextView 回调的空实现，查询均返回安全默认值。
 */
internal object NoOpContentTextCallback : ContentTextView.ContentTextCallback {
    /**
     * The provider is created once, when the object is first used, and is shared by every user of
     * this callback.
     */
    override val pageProvider = PageProvider(NoOpPageNavigator)
    override val pageIndex2: Int get() = 0
    override val textSelectionInfo: PageDelegate? get() = null
    override val isSelectionActive: Boolean get() = false
    override val isTextSelectable: Boolean get() = false
    override fun onPageChanged() = Unit
    override fun onInterceptTouch(event: MotionEvent): Boolean = false
    override fun onTextSelectionStart(x: Float, y: Float, top: Float) = Unit
    override fun onTouchMove(x: Float, y: Float) = Unit
    override fun onImageClick(x: Float, y: Float, src: String) = Unit
    private object NoOpPageNavigator : PageNavigator {
        override val currentChapter: TextChapter? = null
        override val nextChapter: TextChapter? = null
        override val prevChapter: TextChapter? = null
        override val pageIndex: Int = 0
        override fun moveToPage(relativePosition: Int, resetPageOffset: Boolean) = Unit
        override fun canScrollPrev() = false
        override fun canScrollNext() = false
    }
}
