/*
 * Drives one download run to its end: resumeExecuteRun does the work, and cancellation or other
 * exceptions are logged rather than rethrown. interruptRunIfUnfinished then records the final
 * state, and activeRunId is cleared last.
 */
package com.solviria.app.reader.tts.offline

import app.log.ReaderLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

internal suspend fun OfflineTtsDownloadRunner.runNewJob(runId: String) {
    try {
        try {
            resumeExecuteRun(runId)
        } catch (cancelled: CancellationException) {
            ReaderLogger.info("OfflineTtsDownload", "Run interrupted: id=$runId")
        } catch (error: Exception) {
            ReaderLogger.error("OfflineTtsDownload", "Run failed unexpectedly: id=$runId", error)
        } finally {
            // The final run state is written whatever way the run ended.
            persistInterruptedRun(runId)
        }
    } finally {
        activeRunId = null
    }
}

private suspend fun OfflineTtsDownloadRunner.persistInterruptedRun(runId: String) {
    try {
        // NonCancellable lets the final write finish even after this coroutine was cancelled;
        // failures are only logged, so activeRunId still gets cleared.
        withContext(NonCancellable) {
            interruptRunIfUnfinished(runId)
        }
    } catch (error: Exception) {
        ReaderLogger.error("OfflineTtsDownload", "Final run state persistence failed: id=$runId", error)
    }
}
