/*
 * Carries one page of items with its paging counters; copyWithNewList keeps every counter and
 * swaps in a list of another element type.
 */
package com.solviria.app.core.utils.pageloading

import androidx.annotation.Keep

@Keep
data class PagedResponse<T>(
    val pageNum: Int = 0,
    val pageSize: Int = 0,
    val total: Int = 0,
    val pages: Int = 0,
    val list: List<T> = emptyList()
) {
    fun <R> copyWithNewList(newList: List<R>): PagedResponse<R> = PagedResponse(
        pageNum = pageNum,
        pageSize = pageSize,
        total = total,
        pages = pages,
        list = newList
    )
}
