package com.solviria.app.reader.tts.offline

// Marks a run that is neither finished nor failed as interrupted.
suspend fun resumeInterruptedRun(
    runner: OfflineTtsDownloadRunner,
    runId: String,
): OfflineTtsDownloadRun =
    runner.runStore.updateRun(runId) { currentRun ->
        currentRun.copy(status = OfflineTtsDownloadRunStatus.INTERRUPTED)
            .takeIf {
                // FINISHED and FAILED runs are returned unchanged, so a terminal status is never
                // overwritten with INTERRUPTED.
                currentRun.status != OfflineTtsDownloadRunStatus.FINISHED &&
                    currentRun.status != OfflineTtsDownloadRunStatus.FAILED
            } ?: currentRun
    }
