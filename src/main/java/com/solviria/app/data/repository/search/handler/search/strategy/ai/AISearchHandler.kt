/*
 * Streams a book search made from a natural-language description. The handler builds a new
 * AiSearchSession for each search and offers no catch-up event. The session supplies the two steps
 * that are specific to this search: the POST request, and the mapping of each named SSE event to
 * an AiSearchEvent. The scope, the single-thread dispatcher and the client come from the base
 * handler and the base session.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.ai

import app.network2.LoggingApiClient
import com.solviria.app.core.network.sse.SseEvent
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.search.ai.AiQueryExtraData
import com.solviria.app.data.model.domain.search.ai.AiQueryResultData
import com.solviria.app.data.model.domain.search.ai.AiSearchEvent
import com.solviria.app.data.repository.search.handler.search.strategy.BaseSearchHandler
import com.solviria.app.data.repository.search.handler.search.strategy.BaseSearchSession
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.squareup.moshi.Types
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.coroutines.CoroutineContext

/**
 * Every AI search opens a new SSE session; nothing is replayed (the answer is streamed text).
 */
class AISearchHandler(
    applicationScope: CoroutineScope,
    singleThreadDispatcher: CoroutineContext,
    retrofitClient: LoggingApiClient,
) : BaseSearchHandler<SearchParam.AiParam, AiSearchEvent, AISearchHandler.AiSearchSession>(
    applicationScope,
    singleThreadDispatcher,
    retrofitClient,
), IAISearchHandler {

    /**
     * Each session gets the handler's own scope, single-thread dispatcher and client, so every
     * session of this handler shares one dispatcher.
     */
    override fun createSession(): AiSearchSession = AiSearchSession(applicationScope, singleThreadDispatcher, retrofitClient)

    /**
     * A caller that joins a running search gets nothing to catch up on. The session keeps no
     * result state from which a replay could be built.
     */
    override fun createReplayEvent(session: AiSearchSession): AiSearchEvent? = null

    class AiSearchSession(
        applicationScope: CoroutineScope,
        singleThreadDispatcher: CoroutineContext,
        retrofitClient: LoggingApiClient,
    ) : BaseSearchSession<SearchParam.AiParam, AiSearchEvent>(applicationScope, singleThreadDispatcher, retrofitClient) {

        override fun buildRequest(params: SearchParam.AiParam): Request {
            val json = MoshiProvider.toJson<Map<String, Any>>(
                mapOf("description" to params.searchKey.description),
                Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java),
            )
            // Trailing slashes are trimmed before PATH is added. So a query URL ending in host/
            // gives host/api/stores/books/aisearch, with no double slash. The body is the JSON
            // object {"description": ...}.
            return Request.Builder()
                .url(params.queryUrl.trimEnd('/') + PATH)
                .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .addHeader("Accept", "text/event-stream")
                .addHeader("Cache-Control", "no-cache")
                .build()
        }

        /**
         * Picks the event by its type name and never fails on a name it does not list. Anything
         * unmatched, a null type included, becomes Unknown carrying the raw data.
         */
        override suspend fun mapSseEvent(params: SearchParam.AiParam, event: SseEvent): AiSearchEvent {
            val data = event.data
            // Text events pass data through unchanged. AI_QUERY_RESULT is parsed as a list and
            // falls back to Unknown with the raw data when the parse yields null. AI_QUERY_EXTRA
            // hands its parse result to the event as it is, null included.
            return when (event.type) {
                "KEYWORD_QUERY" -> AiSearchEvent.KeywordQuery()
                "AI_QUERY_PROCESS" -> AiSearchEvent.AiQueryProcess(chunk = data)
                "AI_QUERY_OVERALL" -> AiSearchEvent.AiQueryOverall(text = data)
                "AI_QUERY_RESULT" -> MoshiProvider.fromJson<List<AiQueryResultData>>(
                    data,
                    Types.newParameterizedType(List::class.java, AiQueryResultData::class.java),
                )?.let { AiSearchEvent.AiQueryResult(results = it) } ?: AiSearchEvent.Unknown(rawData = data)
                "AI_QUERY_EXTRA" -> AiSearchEvent.AiQueryExtra(
                    data = MoshiProvider.fromJson<AiQueryExtraData>(data, AiQueryExtraData::class.java)
                )
                "INVALID_QUERY" -> AiSearchEvent.InvalidQuery()
                "END" -> AiSearchEvent.End()
                "ERROR" -> AiSearchEvent.Error(message = data)
                else -> AiSearchEvent.Unknown(rawData = data)
            }
        }
    }

    companion object {
        const val PATH = "/api/stores/books/aisearch"
    }
}
