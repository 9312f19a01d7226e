/*
 * Tracks paging for a list request: which page to ask for, the page size, and whether more pages
 * may follow, plus slots for totals and returned data.
 */
package com.solviria.app.data.model.domain

data class PageInfoWrapper<T>(
    var pageNum: Int = DEFAULT_FIRST_PAGE_NUM,
    var pageSize: Int = DEFAULT_PAGE_SIZE,
    var pages: Int = 0,
    var total: Int = 0,
    var data: T? = null,
    var hasMore: Boolean = true
) {
    companion object {
        const val DEFAULT_FIRST_PAGE_NUM = 0
        const val DEFAULT_PAGE_SIZE = 30
    }

    fun addPageNum() {
        pageNum++
    }

    fun checkHasMore(requestBackDataSize: Int) {
        // A full page counts as more to come: with pageSize 30, 30 items keeps hasMore true, while
        // 29 sets it false.
        hasMore = requestBackDataSize >= pageSize
    }

    /**
     * Only the page number and hasMore are reset; pageSize, pages, total and data keep their
     * values.
     */
    fun reset() {
        pageNum = DEFAULT_FIRST_PAGE_NUM
        hasMore = true
    }
}
