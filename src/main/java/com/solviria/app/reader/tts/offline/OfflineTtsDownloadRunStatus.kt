/*
 * Lifecycle states of a whole offline TTS download run.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep

@Keep
enum class OfflineTtsDownloadRunStatus {
    PENDING,
    RUNNING,
    INTERRUPTED,
    FINISHED,
    FAILED
}
