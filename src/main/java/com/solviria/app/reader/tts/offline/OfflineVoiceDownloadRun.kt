/*
 * Pairs a voice id and version with separate demo and reference download records.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep

@Keep
data class OfflineVoiceDownloadRun(
    val voiceId: String,
    val version: String,
    val demo: OfflineDownloadUnitRecord = OfflineDownloadUnitRecord(),
    val reference: OfflineDownloadUnitRecord = OfflineDownloadUnitRecord(),
)
