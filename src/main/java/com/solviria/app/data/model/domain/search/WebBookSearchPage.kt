/*
 * One page of search results, with page number, size and overall total.
 */
package com.solviria.app.data.model.domain.search

data class WebBookSearchPage(
    val items: List<SearchBookInfo>,
    val page: Int,
    val size: Int,
    val total: Int,
)
