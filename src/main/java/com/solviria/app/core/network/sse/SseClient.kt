/*
 * Contract for a server-sent-events connection: start it with a request, observe its events and
 * state, cancel to stop.
 */
package com.solviria.app.core.network.sse

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

import okhttp3.Request

/**
 * SSE connection contract.
 */
interface SseClient {
    val events: SharedFlow<SseEvent>
    val state: StateFlow<ConnectionState>
    fun start(request: Request)
    fun cancel()
}
