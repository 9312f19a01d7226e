/*
 * Tracks one offline TTS download run. A run covers the model package plus a demo asset and a
 * reference asset for each catalog voice, and each has its own unit record. Progress is weighted
 * by bytes, using the catalog package size for the model and a fixed 200 KiB estimate for each
 * voice asset.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep
import androidx.core.math.MathUtils
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO

@Keep
data class OfflineTtsDownloadRun(
    val runId: String,
    val catalog: OfflineModelDownloadDTO,
    val status: OfflineTtsDownloadRunStatus = OfflineTtsDownloadRunStatus.PENDING,
    val model: OfflineDownloadUnitRecord = OfflineDownloadUnitRecord(),
    val voices: List<OfflineVoiceDownloadRun> = catalog.voices.map { voice ->
        OfflineVoiceDownloadRun(voiceId = voice.voiceId, version = voice.version)
    }
) {
    fun overallProgressPercent(): Int {
        if (model.status == OfflineDownloadUnitStatus.SUCCEEDED && allTerminal()) return 100
        // Example: a 1,048,576-byte package with 2 voices gives a total of 1,048,576 + 4 × 204,800
        // = 1,867,776. With the model half done and no assets yet, the result is 524,288 /
        // 1,867,776, which gives 28.
        val total = catalog.packageSizeBytes.toDouble() + voices.size * 2 * ASSET_ESTIMATE_BYTES
        val received = catalog.packageSizeBytes.toDouble() * model.progressFraction +
            ASSET_ESTIMATE_BYTES * voices.sumOf { it.demo.progressFraction + it.reference.progressFraction }
        // The value is capped at 99, so only the check above reports 100.
        return MathUtils.clamp((received / total * 100.0).toInt(), 0, 99)
    }

    fun remainingModelDownloadBytes(): Long =
        if (model.status == OfflineDownloadUnitStatus.SUCCEEDED) 0L
        else catalog.packageSizeBytes - MathUtils.clamp(model.receivedBytes, 0L, catalog.packageSizeBytes)

    fun allTerminal(): Boolean =
        model.status.isTerminal() && voices.all {
            it.demo.status.isTerminal() && it.reference.status.isTerminal()
        }

    private companion object {
        const val ASSET_ESTIMATE_BYTES = 200L * 1024L
    }
}
