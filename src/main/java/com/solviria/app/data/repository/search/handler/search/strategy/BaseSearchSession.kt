/*
 * Runs one SSE request per session. It builds the request, opens it through its own SseManager,
 * maps each raw event to E, and records events and connection states in preloadResult before
 * passing them to the current callback. Every record and callback is queued on the single-thread
 * dispatcher. cancelSearch stops the manager, then runs the subclass hook.
 */
package com.solviria.app.data.repository.search.handler.search.strategy

import app.log.ReaderLogger
import app.network2.LoggingApiClient
import com.solviria.app.core.network.sse.SseClient
import com.solviria.app.core.network.sse.SseEvent
import com.solviria.app.core.network.sse.SseManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlin.time.DurationUnit
import kotlin.time.toDuration

abstract class BaseSearchSession<P, E>(
    protected val applicationScope: CoroutineScope,
    private val singleThreadDispatcher: CoroutineContext,
    private val retrofitClient: LoggingApiClient,
) : ISearchSession<P, E> {

    protected val TAG: String by lazy { this::class.java.simpleName }

    /**
     * A read timeout of 0 disables OkHttp's read timeout, so a quiet stream is not cut between
     * events. The manager's timeout is set to Int.MAX_VALUE seconds.
     */
    internal val sseManager: SseClient = SseManager(
        client = retrofitClient.okHttpClient.newBuilder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build(),
        coroutineScope = applicationScope,
        timeout = Int.MAX_VALUE.toDuration(DurationUnit.SECONDS),
        enableLog = true
    )

    override val preloadResult = PreloadResult<E>()

    /**
     * Null until setOnStream is called; events arriving earlier are still cached in preloadResult.
     */
    private var onStream: ((SearchStream<E>) -> Unit)? = null

    protected abstract fun buildRequest(params: P): Request

    protected abstract suspend fun mapSseEvent(
        params: P,
        event: SseEvent
    ): E

    protected open fun onSearchStart(params: P) {
        ReaderLogger.info(TAG, "onSearchStart: params=${params}")
    }

    protected open fun onCanceledSearch() {
        ReaderLogger.info(TAG, "onCanceledSearch")
    }

    final override fun search(params: P) {
        ReaderLogger.info(TAG, "search: params=${params}")
        onSearchStart(params)
        val request = buildRequest(params)
        // The collectors start in place and run unconfined: the events one subscribes before the
        // connection starts (events are not replayed), and each event and state is queued on the
        // single thread in the order the connection gave it, so Completed never overtakes a book.
        //监听返回消息
        applicationScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            sseManager.events.collect { sseEvent ->
                applicationScope.launch(singleThreadDispatcher) {
                    // Mapping runs on the single thread, so a slow mapSseEvent delays every later
                    // event and state of all work queued there.
                    val parsedEvent = mapSseEvent(params, sseEvent)
                    // Caching before the callback means a replay built afterwards already contains
                    // this event.
                    preloadResult.addEvent(parsedEvent)
                    onStream?.invoke(SearchStream.Event(parsedEvent))
                }
            }
        }
        sseManager.start(request)
        //监听连接状态
        applicationScope.launch(Dispatchers.Unconfined, CoroutineStart.UNDISPATCHED) {
            sseManager.state.collect { state ->
                applicationScope.launch(singleThreadDispatcher) {
                    preloadResult.updateState(state)
                    onStream?.invoke(SearchStream.State(state))
                }
            }
        }
    }

    final override fun cancelSearch() {
        ReaderLogger.info(TAG, "cancelSearch")
        sseManager.cancel()
        // The hook runs after the manager is cancelled, so subclasses see the connection already
        // stopped.
        onCanceledSearch()
    }

    override fun setOnStream(onStream: (SearchStream<E>) -> Unit) {
        this.onStream = onStream
    }
}
