/*
 * Holds one navigation request's url and status; new instances take the next id from a shared
 * counter, and copy keeps that id.
 */
package com.solviria.reader.nativ.online

import java.util.concurrent.atomic.AtomicLong

data class OnlineChapterNavigationState(
    val chapterUrl: String,
    val status: Status,
    val requestId: Long = requestIdCounter.incrementAndGet()
) {
    enum class Status {
        LOADING,
        SUCCEEDED,
        FAILED,
        CANCELLED
    }

    companion object {
        private val requestIdCounter = AtomicLong()
    }
}
