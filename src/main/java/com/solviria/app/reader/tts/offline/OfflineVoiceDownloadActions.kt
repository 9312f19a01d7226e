/*
 * Serializable list of per-voice download actions, empty by default.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep

@Keep
internal data class OfflineVoiceDownloadActions(
    val records: List<OfflineVoiceDownloadAction> = emptyList()
)
