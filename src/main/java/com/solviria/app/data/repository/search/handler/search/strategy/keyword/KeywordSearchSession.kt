/*
 * Runs one keyword search over a set of book sources and keeps its running total. onSearchStart
 * clears the previous total. buildRequest posts the subclass's fields plus the source ids and a
 * per-source size. mapSseEvent folds each BOOK event into the total before emitting it. The total
 * lives in one MutableStateFlow, which the replay event and the s3Id lookup also read, so a late
 * caller sees every book found so far.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.keyword

import app.log.ReaderLogger
import app.network2.LoggingApiClient
import com.solviria.app.core.network.sse.SseEvent
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.search.KeywordSearchEvent
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.model.domain.search.SearchBookResult
import com.solviria.app.data.model.dto.response.SearchBookInfoDTO
import com.solviria.app.data.model.mapper.toSearchBookInfo
import com.solviria.app.data.repository.search.handler.search.strategy.BaseSearchSession
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.squareup.moshi.Types
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.coroutines.CoroutineContext

/**
 * One keyword search over the enabled book sources, streamed by SSE. Each BOOK event adds one
 * source's books; the running total (books so far, sources loaded out of all sources) is kept in
 * [totalSearchBookResultFlow], which stays null until the first books arrive.
 */
abstract class KeywordSearchSession<P : SearchParam.BookSourceParam>(
    applicationScope: CoroutineScope,
    singleThreadDispatcher: CoroutineContext,
    retrofitClient: LoggingApiClient,
) : BaseSearchSession<P, KeywordSearchEvent>(applicationScope, singleThreadDispatcher, retrofitClient) {

    /**
     * Written only by onSearchStart and addBooks; everything else reads it.
     */
    private val _totalSearchBookResultFlow = MutableStateFlow<SearchBookResult?>(null)
    val totalSearchBookResultFlow: StateFlow<SearchBookResult?> = _totalSearchBookResultFlow.asStateFlow()

    /** The search endpoint under the query URL. */
    protected abstract val path: String

    /** The request body fields beyond the sources. */
    protected abstract fun bodyFields(params: P): Map<String, Any>

    /**
     * super runs first. Then the base session's preloadResult and the total are cleared, so a
     * reused session starts from null and does not mix two searches' books.
     */
    override fun onSearchStart(params: P) {
        super.onSearchStart(params)
        preloadResult.clear()
        _totalSearchBookResultFlow.value = null
    }

    /**
     * The source fields come after bodyFields, and Map plus keeps the right-hand value on a clash.
     * So "stores" and "size" always come from the params. Example: {"keyword": "x"} becomes
     * {"keyword": "x", "stores": [...], "size": n}.
     */
    override fun buildRequest(params: P): Request {
        val body = bodyFields(params) + mapOf(
            "stores" to params.totalSourceIdSet.toList(),
            "size" to params.captureCountEachSource,
        )
        val json = MoshiProvider.toJson<Map<String, Any>>(body, Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
        return Request.Builder()
            .url(params.queryUrl().trimEnd('/') + path)
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .addHeader("Accept", "text/event-stream")
            .addHeader("Cache-Control", "no-cache")
            .build()
    }

    override suspend fun mapSseEvent(params: P, event: SseEvent): KeywordSearchEvent {
        return when (KeywordSearchEventType.fromValue(event.type)) {
            KeywordSearchEventType.BOOK -> {
                val dtoList = MoshiProvider.fromJson<List<SearchBookInfoDTO>>(
                    event.data,
                    Types.newParameterizedType(List::class.java, SearchBookInfoDTO::class.java),
                )
                // An unreadable BOOK payload is logged and returned as Unknown, and the running
                // total is left untouched.
                if (dtoList == null) {
                    ReaderLogger.error(TAG, "mapSseEvent: unreadable BOOK data=${event.data}")
                    return KeywordSearchEvent.Unknown(event.data)
                }
                val newBookList = dtoList.map { it.toSearchBookInfo(params.searchKey) }
                // The event carries only this batch's books, together with the updated total that
                // already includes them.
                KeywordSearchEvent.Book(newBookList, addBooks(params, event.id, newBookList))
            }
            KeywordSearchEventType.END -> KeywordSearchEvent.End
            // UNKNOWN also covers a null type. The text joins type and data with a colon, for
            // example "FOO:{...}".
            KeywordSearchEventType.UNKNOWN -> KeywordSearchEvent.Unknown("${event.type}:${event.data}")
        }
    }

    private fun addBooks(params: P, sourceId: String, newBookList: List<SearchBookInfo>): SearchBookResult {
        // Example: the total sources are {a, b, c}. The first event has id "a" and 2 books, so
        // loaded becomes {a} with 2 books. A later event has a blank id and books from stores b
        // and c, so loaded becomes {a, b, c}.
        val current = _totalSearchBookResultFlow.value ?: SearchBookResult(totalSourceIdSet = params.totalSourceIdSet)
        // The event id names the source the books came from; without it the books' stores count.
        val loaded = if (sourceId.isNotBlank()) setOf(sourceId) else newBookList.map { it.storeId }.toSet()
        // Source ids merge as a set, so a repeated source counts once. The book list is appended
        // as it is.
        val total = current.copy(
            loadedSourceIdSet = current.loadedSourceIdSet + loaded,
            searchBookInfoList = current.searchBookInfoList + newBookList,
        )
        // The flow is set before returning, so observers of the flow and the emitted event see the
        // same total.
        _totalSearchBookResultFlow.value = total
        return total
    }

    /** All books found so far as one event, for a caller that joins a running (preloaded) search. */
    fun createReplayEvent(): KeywordSearchEvent? {
        val total = _totalSearchBookResultFlow.value ?: return null
        return KeywordSearchEvent.Book(total.searchBookInfoList, total)
    }

    /**
     * Takes the first book whose s3Id matches, in arrival order.
     */
    fun getSearchBookInfoByS3Id(s3Id: String): SearchBookInfo? =
        _totalSearchBookResultFlow.value?.searchBookInfoList?.firstOrNull { it.s3Id == s3Id }

    /**
     * Only TraditionalParam and AdvanceParam carry a query URL. Any other BookSourceParam makes
     * buildRequest throw IllegalArgumentException.
     */
    private fun P.queryUrl(): String = when (this) {
        is SearchParam.TraditionalParam -> queryUrl
        is SearchParam.AdvanceParam -> queryUrl
        else -> throw IllegalArgumentException("no query url in $this")
    }
}
