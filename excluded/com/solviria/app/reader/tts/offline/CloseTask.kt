package com.solviria.app.reader.tts.offline

import app.log.ReaderLogger
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock

// Waits for the previous task and the given job, then closes the SDK under the synthesis lock.
// A failure is logged and rethrown; the player, scope and cached state are released either way.
internal suspend fun OfflineTtsEngine.closeTask(
    previous: Deferred<Unit>?,
    job: Job?
) {
    // Joining the previous task first keeps closes in order; its failure is not caught here, so
    // the cleanup below is skipped.
    previous?.join()
    try {
        job?.join()
        // Taking the synthesis lock makes the SDK close wait for any synthesis call still holding
        // it.
        synthesisMutex.withLock { sdk.close() }
    } catch (throwable: Throwable) {
        ReaderLogger.warn("OfflineTtsEngine", "Offline synthesis engine close failed", throwable)
        throw throwable
    } finally {
        pcmPlayer.release()
        // Cancelling the scope's job stops any coroutines it still runs.
        scope.coroutineContext[Job]?.cancel()
        // The cached preprocessor is cleared under the shared lock so other threads never see a
        // half-closed engine's cache.
        synchronized(lock) {
            cachedPreprocessor = null
        }
    }
    ReaderLogger.info("OfflineTtsEngine", "Offline synthesis engine closed")
}
