/*
 * Assets stored for one voice: its version, demo file path, reference audio path and reference
 * text.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep

@Keep
data class OfflineVoiceAssetRecord(
    val voiceId: String,
    val version: String,
    val demoFilePath: String,
    val referenceAudioPath: String,
    val referenceText: String
)
