/*
 * Immutable holder of one voice's fields; avatar alone is nullable and defaults to null, all
 * others required.
 */
package com.solviria.app.reader.data.model.network.response

import androidx.annotation.Keep

@Keep
data class OfflineVoiceDownloadDTO(
    val voiceId: String,
    val version: String,
    val name: String,
    val gender: String,
    val lang: String,
    val avatar: String? = null,
    val demoFile: String,
    val referenceAudio: String,
    val referenceText: String
)
