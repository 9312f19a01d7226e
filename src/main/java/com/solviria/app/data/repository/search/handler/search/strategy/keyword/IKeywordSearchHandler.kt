/*
 * Declares what keyword search handlers add to ISearchHandler. Per SearchKey, they expose the live
 * running result and a lookup of one found book by its s3Id. Both answer null when no search for
 * that key is held.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.keyword

import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.domain.search.SearchBookResult
import com.solviria.app.data.repository.search.handler.search.strategy.ISearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import kotlinx.coroutines.flow.StateFlow

interface IKeywordSearchHandler<P> : ISearchHandler<P, KeywordSearchEvent> {
    /** The running result of the search under this key; null when no such search runs. */
    fun getTotalSearchBookResultFlow(searchKey: SearchKey): StateFlow<SearchBookResult?>?

    fun getSearchBookInfoByS3Id(searchKey: SearchKey, s3Id: String): SearchBookInfo?
}
