/*
 * Suspends until the given job finishes, normally or by cancellation.
 */
package com.solviria.app.reader.tts.offline

import kotlinx.coroutines.Job

suspend fun awaitStateWriter(stateWriterJob: Job) {
    stateWriterJob.join()
}
