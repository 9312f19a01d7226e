/*
 * Builds the pages a page-turn reader shows around the current position, and moves that position
 * one page at a time. Every builder reads chapters and the page index from the shared
 * ReadingDataSource. currentPage, nextPage and prevPage first show a text page for ReadBook.msg
 * when it is set. A missing page becomes a title-only page, and an empty page is the last
 * fallback. moveNext and movePrev check the has-page queries, change the position through
 * ReadBook, and then may ask the data source to refresh.
 */
package org.readium.adapter.txtlegado.navigator.legado.page.provider

import com.solviria.reader.nativ.R
import com.solviria.reader.nativ.legado.model.ReadBook
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextPage
import org.readium.adapter.txtlegado.navigator.legado.help.appCtx

/**
 * 翻页上下页处理类
 */
class PageTurnProvider(dataSource: ReadingDataSource) : PageProviderBase<TextPage>(dataSource) {

    private val swipeTip = appCtx.getString(R.string.keep_swipe_tip)

    override fun currentPage(): TextPage {
        return ReadBook.msg?.let { TextPage(text = it).format() }
            ?: dataSource.currentChapter?.let {
                it.getPage(dataSource.pageIndex)
                    ?: TextPage(title = it.getTitle()).apply { textChapter = it }.format()
            } ?: TextPage().format()
    }

    override fun nextPage(): TextPage {
        return ReadBook.msg?.let { TextPage(text = it).format() }
            ?: dataSource.currentChapter?.let { curTextChapter ->
                if (dataSource.pageIndex + 1 < curTextChapter.pageSize) {
                    curTextChapter.getPage(dataSource.pageIndex + 1)?.removePageAloudSpan()
                        ?: TextPage(title = curTextChapter.getTitle()).format()
                } else if (curTextChapter.isCompleted()) {
                    // On the last page of a finished chapter this branch yields null, so the elvis
                    // falls through to page 0 of the next chapter; for example, pageSize 5 and
                    // pageIndex 4 give 5 < 5, which is false.
                    null
                } else {
                    // An unfinished chapter gets a title placeholder instead of jumping ahead to
                    // the next chapter.
                    TextPage(title = curTextChapter.getTitle()).format()
                }
            } ?: dataSource.nextChapter?.let {
                it.getPage(0)?.removePageAloudSpan()
                    ?: TextPage(title = it.getTitle()).format()
            } ?: TextPage().format()
    }

    /**
     * 如果只剩一页，展示接下来页面中的前一页
     */
    override fun secondNextPage(): TextPage {
        dataSource.currentChapter?.let { curTextChapter ->
            if (dataSource.pageIndex + 2 < curTextChapter.pageSize) {
                return curTextChapter.getPage(dataSource.pageIndex + 2)?.removePageAloudSpan()
                    ?: TextPage(title = curTextChapter.getTitle()).format()
            }
            if (curTextChapter.isCompleted().not()) {
                return TextPage(title = curTextChapter.getTitle()).format()
            }
            dataSource.nextChapter?.let {
                // If the current page is second to last, the next page is this chapter's last
                // page, so two ahead is the next chapter's page 0; on the last page, two ahead is
                // the next chapter's page 1, or the swipe tip if that page is missing.
                return if (dataSource.pageIndex + 1 < curTextChapter.pageSize) {
                    it.getPage(0)?.removePageAloudSpan()
                        ?: TextPage(title = it.getTitle()).format()
                } else {
                    it.getPage(1)?.removePageAloudSpan()
                        ?: TextPage(text = swipeTip).format()
                }
            }
        }
        return TextPage().format()
    }

    override fun prevPage(): TextPage {
        return ReadBook.msg?.let { TextPage(text = it).format() }
            ?: dataSource.currentChapter?.let { curTextChapter ->
                if (dataSource.pageIndex > 0) {
                    curTextChapter.getPage(dataSource.pageIndex - 1)?.removePageAloudSpan()
                        ?: TextPage(title = curTextChapter.getTitle()).format()
                } else if (curTextChapter.isCompleted()) {
                    // Page 0 of a finished chapter falls through to the previous chapter's last
                    // page.
                    null
                } else {
                    TextPage(title = curTextChapter.getTitle()).format()
                }
            } ?: dataSource.prevChapter?.let {
                it.lastPage?.removePageAloudSpan()
                    ?: TextPage(title = it.getTitle()).format()
            } ?: TextPage().format()
    }

    override fun hasNextPage(): Boolean {
        return dataSource.hasNextChapter()
                || (dataSource.currentChapter != null
                && dataSource.currentChapter?.isLastIndex(dataSource.pageIndex) != true)
    }

    override fun hasSecondNextPage(): Boolean {
        // A missing chapter counts as pageSize 1, so the test becomes pageIndex < -1; with
        // pageSize 5, index 2 gives true and index 3 gives false.
        return dataSource.hasNextChapter()
                || dataSource.pageIndex < (dataSource.currentChapter?.pageSize ?: 1) - 2
    }

    override fun hasPrevPage(): Boolean {
        return dataSource.hasPrevChapter() || dataSource.pageIndex > 0
    }

    override fun moveNext(upContent: Boolean): Boolean {
        if (hasNextPage()) {
            val pageIndex = dataSource.pageIndex
            if (dataSource.currentChapter == null
                || dataSource.currentChapter?.isLastIndex(pageIndex) == true
            ) {
                // In scroll mode, or with no current chapter, crossing the chapter end needs the
                // next chapter already loaded; otherwise nothing moves and false is returned.
                if ((dataSource.currentChapter == null || dataSource.isScroll) &&
                    dataSource.nextChapter == null
                ) return false
                ReadBook.moveToNextChapter(upContent, false)
            } else {
                // A negative index, or the second last-page check through isLastIndexCurrent,
                // refuses the move.
                if (pageIndex < 0
                    || dataSource.currentChapter?.isLastIndexCurrent(pageIndex) == true
                ) return false
                ReadBook.setPageIndex(pageIndex + 1)
            }
            if (upContent) dataSource.upContent(resetPageOffset = false)
            return true
        }
        return false
    }

    override fun movePrev(upContent: Boolean): Boolean {
        if (hasPrevPage()) {
            if (dataSource.pageIndex <= 0) {
                if (dataSource.currentChapter == null && dataSource.prevChapter == null) {
                    return false
                }
                // A previous chapter that is loaded but not completed blocks stepping back into
                // it.
                if (dataSource.prevChapter != null && dataSource.prevChapter?.isCompleted() == false) return false
                ReadBook.moveToPrevChapter(upContent, upContentInPlace = false)
            } else {
                if (dataSource.currentChapter == null) return false
                ReadBook.setPageIndex(dataSource.pageIndex - 1)
            }
            if (upContent) dataSource.upContent(resetPageOffset = false)
            return true
        }
        return false
    }
}
