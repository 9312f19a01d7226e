/*
 * Immutable holder of one model's download fields, nesting a list of OfflineVoiceDownloadDTO
 * entries.
 */
package com.solviria.app.reader.data.model.network.response

import androidx.annotation.Keep

/**
 * Keep stops code shrinking from removing or renaming it.
 */
@Keep
data class OfflineModelDownloadDTO(
    val modelId: String,
    val modelType: String,
    val version: String,
    val manifestUrl: String,
    val packageSizeBytes: Long,
    val supportedLanguages: List<String>,
    val voices: List<OfflineVoiceDownloadDTO>
)
