/*
 * Keeps at most one live search session per searchKey and routes search, batch and cancel calls to
 * it. A search either creates a session, cancelling any older one under the same key, or reuses a
 * stored session. On reuse it swaps in the new callback, then replays the cached event and current
 * connection state on the single-thread dispatcher. Subclasses supply session creation, the replay
 * event and the reuse policy.
 */
package com.solviria.app.data.repository.search.handler.search.strategy

import app.log.ReaderLogger
import app.network2.LoggingApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

abstract class BaseSearchHandler<P : SearchParam, E, S : ISearchSession<P, E>>(
    val applicationScope: CoroutineScope,
    val singleThreadDispatcher: CoroutineContext,
    val retrofitClient: LoggingApiClient,
) : ISearchHandler<P, E> {

    protected val TAG: String by lazy { this::class.java.simpleName }

    /**
     * Insertion-ordered, so cancelAllSearch cancels sessions in the order they were first stored
     * under their keys.
     */
    private val sessions = linkedMapOf<SearchKey, S>()

    /**
     * With the default forceCreateSession() of true, every call starts a new session and cancels
     * and replaces any stored under the same key; reuse happens only when a subclass
     * returns false.
     */
    final override fun search(params: P, onStream: ((SearchStream<E>) -> Unit)?) {
        val forceCreateSession = forceCreateSession()
        ReaderLogger.debug(TAG, "search: params=${params}, forceCreateSession=$forceCreateSession")
        val searchKey = params.searchKey
        val session = if (forceCreateSession) {
            null
        } else {
            sessions[searchKey]
        }
        if (session == null) {
            ReaderLogger.debug(TAG, "search: new session params=${params}")
            val newSession = createSession()
            // The old session is cancelled before it is overwritten; otherwise its connection
            // would keep running with no map entry left to cancel it.
            sessions[searchKey]?.cancelSearch()
            sessions[searchKey] = newSession
            // The wrapper allows a null callback, as batchSearch passes. Such a session still
            // fills its preloadResult, which is what a later reusing search replays.
            newSession.setOnStream { onStream?.invoke(it) }
            newSession.search(params)
        } else {
            ReaderLogger.debug(TAG, "search: exist preload session params=${params}")
            //预加载期间已经产生的消息
            applicationScope.launch(singleThreadDispatcher) {
                // This runs on the same single-thread dispatcher that sessions use for delivery,
                // so the replay is ordered against events the session queues there.
                val replayEvent = createReplayEvent(session)
                if (replayEvent != null) {
                    onStream?.invoke(SearchStream.Event(replayEvent))
                }
                //再发送当前的状态
                onStream?.invoke(SearchStream.State(session.preloadResult.sseState))
            }
            // The callback is swapped at once, while the replay above runs later. Events delivered
            // in between reach the new callback directly.
            session.setOnStream { onStream?.invoke(it) }
        }
    }

    /**
     * 批量搜索
     */
    final override fun batchSearch(paramList: List<P>) {
        ReaderLogger.debug(TAG, "batchSearch: paramList=${paramList}")
        //直接调用search
        paramList.forEach { param ->
            search(param, null)
        }
    }

    /**
     * 取消当前的session
     * */
    final override fun cancelSearch(searchKey: SearchKey) {
        ReaderLogger.debug(TAG, "cancelSearch: searchKey=${searchKey}")
        // Cancel comes before removal; a key with no session is a no-op.
        sessions[searchKey]?.cancelSearch()
        sessions.remove(searchKey)
    }

    /**
     * 批量取消session
     *
     * @param searchKeyList 需要cancel的searchKey列表
     */
    final override fun cancelBatchSearch(searchKeyList: List<SearchKey>) {
        ReaderLogger.debug(TAG, "cancelBatchSearch: searchKeyList=${searchKeyList}")
        searchKeyList.forEach {
            sessions[it]?.cancelSearch()
            sessions.remove(it)
        }
    }

    /**
     * 取消所有session
     * */
    final override fun cancelAllSearch() {
        ReaderLogger.debug(TAG, "cancelAllSearch")
        sessions.values.forEach { it.cancelSearch() }
        sessions.clear()
    }


    protected fun getSessionBySearchKey(searchKey: SearchKey): S? {
        return sessions[searchKey]
    }

    //每个handler的session复用策略，默认是创建新的
    protected open fun forceCreateSession(): Boolean = true

    protected abstract fun createSession(): S

    /**
     * Returning null skips the event replay, so only the current state is sent.
     */
    protected abstract fun createReplayEvent(session: S): E?
}
