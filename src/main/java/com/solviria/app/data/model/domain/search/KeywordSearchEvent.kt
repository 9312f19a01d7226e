/*
 * Sealed keyword search events, so a when over them can be exhaustive without an else branch.
 */
package com.solviria.app.data.model.domain.search

sealed class KeywordSearchEvent {
    data class Book(
        val newBookList: List<SearchBookInfo>,
        val totalBookResult: SearchBookResult
    ) : KeywordSearchEvent()

    object End : KeywordSearchEvent()

    data class Unknown(val rawEvent: String) : KeywordSearchEvent()
}
