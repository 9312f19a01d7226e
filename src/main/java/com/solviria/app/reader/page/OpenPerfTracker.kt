/*
 * Process-wide logger for book-open timings. startSession numbers a new session and resets the
 * clock, markStage logs each later step with the time since start and since the previous stage,
 * and markFirstStage logs one step and closes the session. Every public method is synchronized on
 * the object, so the plain fields change only under that lock, and logStage runs only from those
 * methods.
 */
package com.solviria.app.reader.page

import android.os.SystemClock
import android.util.Log

import java.io.File
import java.util.concurrent.atomic.AtomicLong

object OpenPerfTracker {
    private const val TAG = "ReaderOpenPerf"

    private val sessionCounter = AtomicLong(0L)
    private var sessionId: Long = 0L
    private var startMs: Long = 0L
    private var lastStageMs: Long = 0L
    private var finished: Boolean = false
    private var bookName: String = "unknown"
    private var engineName: String = "UNKNOWN"

    @Synchronized
    fun startSession(bookFilePath: String?) {
        val now = SystemClock.elapsedRealtime()
        sessionId = sessionCounter.incrementAndGet()
        startMs = now
        lastStageMs = now
        finished = false
        // Only the file name is logged; a null or blank path becomes unknown.
        bookName = bookFilePath?.takeIf { it.isNotBlank() }?.let { File(it).name }.orEmpty().ifBlank { "unknown" }
        engineName = "UNKNOWN"
        logStage("open_start", now, null)
    }

    @Synchronized
    fun setEngineName(value: String) {
        engineName = value
    }

    @Synchronized
    fun markStage(stage: String, extra: String?) {
        // Stages are dropped before any session has started, while startMs is still zero, and
        // after markFirstStage has closed the session.
        if (startMs == 0L || finished) return
        logStage(stage, SystemClock.elapsedRealtime(), extra)
    }

    // Logs the stage and ends the session; later stages are ignored.
    @Synchronized
    fun markFirstStage(stage: String, extra: String? = null) {
        if (startMs == 0L || finished) return
        logStage(stage, SystemClock.elapsedRealtime(), extra)
        finished = true
    }

    private fun logStage(stage: String, now: Long, extra: String?) {
        val total = now - startMs
        val delta = now - lastStageMs
        lastStageMs = now
        val extraSuffix = extra?.takeIf { it.isNotBlank() }?.let { " $it" }.orEmpty()
        Log.d(
            TAG,
            "session=$sessionId engine=$engineName book=$bookName stage=$stage totalMs=$total deltaMs=$delta thread=${Thread.currentThread().name}$extraSuffix"
        )
    }
}
