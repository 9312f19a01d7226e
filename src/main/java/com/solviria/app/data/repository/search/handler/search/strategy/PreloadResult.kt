/*
 * Holds the events and latest connection state of one session so a later caller can catch up. It
 * has no locking; in the sessions shown, every write runs on the single-thread dispatcher.
 */
package com.solviria.app.data.repository.search.handler.search.strategy

import com.solviria.app.core.network.sse.ConnectionState

/**
 * 预加载，返回的事件以及状态都统一存放到preloadResult中
 */
class PreloadResult<E> {
    private val cachedEvents = mutableListOf<E>()
    var sseState: ConnectionState = ConnectionState.Idle
        private set

    fun addEvent(event: E) {
        cachedEvents.add(event)
    }

    fun clear() {
        cachedEvents.clear()
        sseState = ConnectionState.Idle
    }

    /**
     * Returns a copy, so callers can iterate while new events are added.
     */
    fun getEvents(): List<E> = cachedEvents.toList()
    fun updateState(state: ConnectionState) {
        sseState = state
    }
}
