/*
 * Batches reading-progress changes for each book and sends them to the server through
 * BookApi.updateReadingRecords. Each bookId gets a controller that keeps only the newest progress.
 * Every change restarts a debounce timer. A separate max-interval timer starts only when none is
 * pending, so a sync still happens if changes never pause. Both timers run in one
 * Default-dispatcher scope with a SupervisorJob, so one failed sync does not cancel the others. A
 * successful sync clears the held progress only if no newer value arrived while the request ran.
 */
package com.solviria.app.data.repository.book.handler.progress

import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.remote.book.api.BookApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.log.ReaderLogger

class ReadingProgressSyncHandler(
    private val bookApiDataSource: BookApi,
    private val debounceMillis: Long = 5_000L,
    private val maxIntervalMillis: Long = 30_000L
) : IReadingProgressSyncHandler {

    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Holds one controller per bookId; updateReadingProgress creates each one on first use, and
     * only clear removes them.
     */
    private val syncMap = mutableMapOf<String, BookSyncController>()

    override fun clear() {
        ReaderLogger.debug(TAG, "clear")
        // Each controller's timers are cancelled and its held progress is dropped before the map
        // is emptied.
        syncMap.values.forEach { it.clear() }
        syncMap.clear()
    }

    override fun forceSyncAll() {
        ReaderLogger.debug(TAG, "forceSyncAll")
        // syncNow returns at once for a controller whose progress was already sent, so only books
        // with unsent progress reach the API.
        syncMap.values.forEach { it.forceSyncNow() }
    }

    override fun updateReadingProgress(progress: ReadingProgress) {
        syncMap.getOrPut(progress.bookId) {
            BookSyncController(progress.bookId)
        }.onProgressChanged(progress)
    }

    inner class BookSyncController(val bookId: String) {
        private var latestProgress: ReadingProgress? = null
        private var debounceJob: Job? = null
        private var maxIntervalJob: Job? = null

        fun clear() {
            ReaderLogger.debug(TAG, "[$bookId] clear")
            debounceJob?.cancel()
            maxIntervalJob?.cancel()
            latestProgress = null
        }

        fun forceSyncNow() {
            ReaderLogger.debug(TAG, "[$bookId] forceSyncNow")
            debounceJob?.cancel()
            maxIntervalJob?.cancel()
            // A new coroutine is launched because both timers were just cancelled and could no
            // longer carry the sync.
            scope.launch { syncNow() }
        }

        fun onProgressChanged(progress: ReadingProgress) {
            synchronized(this) { latestProgress = progress }

            debounceJob?.cancel()
            // With the defaults, changes at 0s, 3s and 6s each cancel and restart this job, so it
            // syncs at 11s unless another change arrives first.
            debounceJob = scope.launch {
                delay(debounceMillis)
                // The debounce sync sends the latest progress, so the pending max-interval sync is
                // no longer needed.
                maxIntervalJob?.cancel()
                maxIntervalJob = null
                syncNow()
            }

            // Guarantees a sync at least every maxIntervalMillis while progress keeps changing
            if (maxIntervalJob == null || maxIntervalJob?.isCompleted == true) {
                // Later changes do not restart this job: if changes arrive every 3s, it syncs 30s
                // after the first change even though the debounce never fires.
                maxIntervalJob = scope.launch {
                    delay(maxIntervalMillis)
                    syncNow()
                }
            }
        }

        private suspend fun syncNow() {
            // A null value means nothing new has arrived since the last successful sync or since
            // clear.
            val progress = latestProgress ?: return

            try {
                val readProgress = ReadingProgressUtils.parseToReadProgress(progress.locatorJsonString)
                val result = bookApiDataSource.updateReadingRecords(
                    bookId = bookId,
                    progress = readProgress.progress.toString(),
                    currentPosition = progress.currentPosition ?: readProgress.fullCfi,
                    lastReadAt = progress.lastReadAt
                )

                when (result) {
                    is Result.Success -> {
                        synchronized(this@BookSyncController) {
                            // A newer progress stored while the request ran is kept so that the
                            // next sync sends it.
                            if (latestProgress == progress) {
                                latestProgress = null
                            }
                        }
                    }

                    else -> {
                        // The progress is kept after a failure, so the next timer or forceSyncNow
                        // retries it.
                        ReaderLogger.error(TAG, "[$bookId] sync failed: $result")
                    }
                }
            } catch (e: Exception) {
                ReaderLogger.error(TAG, "[$bookId] sync exception: ${e.message}")
            } finally {
                // Drop the reference to whichever job is running this sync
                val currentJob = currentCoroutineContext()[Job]
                // The running coroutine's Job is compared so that only this sync's own reference
                // is cleared, not a timer started in the meantime.
                if (debounceJob == currentJob) {
                    debounceJob = null
                }
                if (maxIntervalJob == currentJob) {
                    maxIntervalJob = null
                }
            }
        }
    }

    companion object {
        private const val TAG = "ReadingProgressSyncHandler"
    }
}
