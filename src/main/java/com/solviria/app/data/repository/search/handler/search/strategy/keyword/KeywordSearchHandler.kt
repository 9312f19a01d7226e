/*
 * Holds what the traditional and advanced keyword handlers share. Lookups by SearchKey go to the
 * session held for that key. The replay event for a caller joining a running search is built from
 * that session's running total. Subclasses supply only createSession, which decides the path and
 * the extra body fields.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.keyword

import app.network2.LoggingApiClient
import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.domain.search.SearchBookResult
import com.solviria.app.data.repository.search.handler.search.strategy.BaseSearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlin.coroutines.CoroutineContext

/**
 * Keyword searches keep each key's running result, so a detail page can look a book up again.
 */
abstract class KeywordSearchHandler<P : SearchParam.BookSourceParam>(
    applicationScope: CoroutineScope,
    singleThreadDispatcher: CoroutineContext,
    retrofitClient: LoggingApiClient,
) : BaseSearchHandler<P, KeywordSearchEvent, KeywordSearchSession<P>>(applicationScope, singleThreadDispatcher, retrofitClient),
    IKeywordSearchHandler<P> {

    /**
     * Null when no session is held for the key. When a session exists, the returned flow's value
     * is itself null until that session's first BOOK event.
     */
    override fun getTotalSearchBookResultFlow(searchKey: SearchKey): StateFlow<SearchBookResult?>? =
        getSessionBySearchKey(searchKey)?.totalSearchBookResultFlow

    /**
     * Null when there is no session, no books yet, or no book with that s3Id.
     */
    override fun getSearchBookInfoByS3Id(searchKey: SearchKey, s3Id: String): SearchBookInfo? =
        getSessionBySearchKey(searchKey)?.getSearchBookInfoByS3Id(s3Id)

    /**
     * Null until the session has added its first books, so a joining caller never receives an
     * empty Book event.
     */
    override fun createReplayEvent(session: KeywordSearchSession<P>): KeywordSearchEvent? = session.createReplayEvent()
}
