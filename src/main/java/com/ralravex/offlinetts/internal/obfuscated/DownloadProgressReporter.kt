/*
 * Converts downloader byte counts into DOWNLOADING progress events carrying elapsed seconds since
 * startTimeMs; with a null onProgress nothing is sent.
 */
package com.ralravex.offlinetts.internal.obfuscated

import android.os.SystemClock
import com.ralravex.offlinetts.ModelPreparationStage
import offlinetts.models.ModelPreparationProgress

internal class DownloadProgressReporter(
    private val onProgress: ((ModelPreparationProgress) -> Unit)?,
    private val startTimeMs: Long
) : (Long, Long) -> Unit {
    override fun invoke(downloaded: Long, total: Long) {
        // A zero or unknown total reports 0.0; 50 of 200 bytes gives 0.25, and any overshoot is
        // clamped to 1.0.
        val progress = if (total > 0) (downloaded.toDouble() / total.toDouble()) else 0.0
        onProgress?.invoke(
            ModelPreparationProgress(
                stage = ModelPreparationStage.DOWNLOADING,
                fractionCompleted = progress.coerceIn(0.0, 1.0),
                elapsedTime = (SystemClock.elapsedRealtime() - startTimeMs) / 1000.0,
                receivedBytes = downloaded,
                totalBytes = total
            )
        )
    }
}
