/*
 * Pairs loaded and total source id sets with the found books, all empty by default.
 */
package com.solviria.app.data.model.domain.search

data class SearchBookResult(
    val loadedSourceIdSet: Set<String> = emptySet(),
    val totalSourceIdSet: Set<String> = emptySet(),
    val searchBookInfoList: List<SearchBookInfo> = emptyList(),
)
