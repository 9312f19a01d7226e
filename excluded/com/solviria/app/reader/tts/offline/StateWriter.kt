/*
 * Applies each state event from the channel to the stored run in arrival order, one updateRun per
 * event, until the channel closes.
 */
package com.solviria.app.reader.tts.offline

import app.log.ReaderLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.ReceiveChannel

internal suspend fun OfflineTtsDownloadRunner.writeStates(
    stateEvents: ReceiveChannel<OfflineTtsDownloadRunner.StateEvent>,
    runId: String,
) {
    try {
        for (event in stateEvents) {
            runStore.updateRun(runId) { run ->
                event.apply(run)
            }
        }
    } catch (cancelled: CancellationException) {
        // Cancellation is rethrown so it is not logged as a failure; any other persistence error
        // cancels runJob instead.
        throw cancelled
    } catch (error: Exception) {
        ReaderLogger.error("OfflineTtsDownload", "Progress persistence failed: id=$runId", error)
        runJob?.cancel()
    }
}
