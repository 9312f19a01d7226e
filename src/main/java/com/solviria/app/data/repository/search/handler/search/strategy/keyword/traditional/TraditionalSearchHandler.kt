/*
 * Builds the traditional keyword search. Each session posts the search key's keyword to the plain
 * search path, and KeywordSearchSession adds the sources and the size. The handler keeps the base
 * default for creating sessions.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.keyword.traditional

import app.network2.LoggingApiClient
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.KeywordSearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.KeywordSearchSession
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

/** Every search starts a fresh session (the default of BaseSearchHandler). */
class TraditionalSearchHandler(
    applicationScope: CoroutineScope,
    singleThreadDispatcher: CoroutineContext,
    retrofitClient: LoggingApiClient,
) : KeywordSearchHandler<SearchParam.TraditionalParam>(applicationScope, singleThreadDispatcher, retrofitClient),
    ITraditionalSearchHandler {

    override fun createSession(): KeywordSearchSession<SearchParam.TraditionalParam> =
        object : KeywordSearchSession<SearchParam.TraditionalParam>(applicationScope, singleThreadDispatcher, retrofitClient) {
            override val path: String = PATH
            // The body's only field of its own is keyword, taken from the search key, not from any
            // options.
            override fun bodyFields(params: SearchParam.TraditionalParam): Map<String, Any> =
                mapOf("keyword" to params.searchKey.keyword)
        }

    companion object {
        const val PATH = "/api/stores/books/search"
    }
}
