/*
 * Builds the advanced keyword search. Each session posts to the advanced search path, using the
 * params' options as its body fields, with sources and size added by KeywordSearchSession. The
 * handler also answers false to forceCreateSession, which is the only difference from the
 * traditional handler besides the path and the body.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.keyword.advance

import app.network2.LoggingApiClient
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.KeywordSearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.KeywordSearchSession
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

/**
 * Reuses the session of a key searched before (a batch preload): the caller gets the books found
 * so far replayed, then the live stream.
 */
class AdvanceSearchHandler(
    applicationScope: CoroutineScope,
    singleThreadDispatcher: CoroutineContext,
    retrofitClient: LoggingApiClient,
) : KeywordSearchHandler<SearchParam.AdvanceParam>(applicationScope, singleThreadDispatcher, retrofitClient),
    IAdvanceSearchHandler {

    /**
     * Among the handlers here, only this one overrides the base default.
     */
    override fun forceCreateSession(): Boolean = false

    override fun createSession(): KeywordSearchSession<SearchParam.AdvanceParam> =
        object : KeywordSearchSession<SearchParam.AdvanceParam>(applicationScope, singleThreadDispatcher, retrofitClient) {
            override val path: String = PATH
            // The options go into the body unchanged. An options key named "stores" or "size" is
            // replaced by the session's own values.
            override fun bodyFields(params: SearchParam.AdvanceParam): Map<String, Any> = params.options
        }

    companion object {
        const val PATH = "/api/stores/books/advancesearch"
    }
}
