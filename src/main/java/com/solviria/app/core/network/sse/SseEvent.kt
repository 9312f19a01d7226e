package com.solviria.app.core.network.sse

/** One server-sent event: its id and type (empty when the server sent none) and its data. */
data class SseEvent(
    val id: String,
    val type: String,
    val data: String,
)
