/*
 * Versioned list of voice asset records; by default schema 1 and no records.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep

@Keep
data class OfflineVoiceAssetSnapshot(
    val recordSchemaVersion: Int = 1,
    val records: List<OfflineVoiceAssetRecord> = emptyList()
)
