/*
 * Holds one in-progress session's identity and timestamps; every field is read-only, so changes
 * need a new instance.
 */
package com.solviria.app.reader.manager.readingstat

data class ActiveReadingStatSession(
    val sessionId: String,
    val intervalId: Long,
    val bookId: String,
    val mode: ReadingStatMode,
    val startedAt: Long,
    val analyticsStartedAt: Long,
    val lastFlushedAt: Long,
    val lastUserTouchAt: Long?,
    val listeningAnalyticsType: String = "standard"
)
