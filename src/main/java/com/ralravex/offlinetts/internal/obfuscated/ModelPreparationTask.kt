/*
 * Makes a model package usable on disk: it returns an installed model if one exists, otherwise
 * reuses a staged file whose SHA-256 matches the descriptor or downloads a new one, then installs
 * it. The whole sequence runs under ModelStore.storageLock(), the lock storage clearing also
 * takes. Progress flows through onProgress as ordered stages, from reportStage and the downloader
 * callbacks.
 */
package com.ralravex.offlinetts.internal.obfuscated

import android.os.SystemClock
import com.ralravex.offlinetts.ModelPreparationStage
import app.keys.ModelDownloader
import app.keys.PackageVerifier
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import offlinetts.models.ModelDirectory
import offlinetts.models.ModelPackageDescriptor
import offlinetts.models.ModelPreparationProgress
import offlinetts.models.ModelStore

internal class ModelPreparationTask(
    private val storage: ModelStore,
    private val descriptor: ModelPackageDescriptor,
    private val onProgress: ((ModelPreparationProgress) -> Unit)?,
    private val startTimeMs: Long
) {
    /**
     * Only the scope's context is used, for download cancellation and the check before installing.
     */
    suspend fun prepare(scope: CoroutineScope): ModelDirectory? {
        val packageDir = ModelStore.packageDirectory(storage, descriptor)
        val stagingFile = File(packageDir, ModelStore.packageFileName(storage, descriptor.packageName))
        val jobContext = scope.coroutineContext

        // Setup, download and install all happen inside one lock, so another caller synchronizing
        // on it waits for the whole run.
        synchronized(ModelStore.storageLock()) {
            ModelStore.prepareStorage(storage)
            val localResult = ModelStore.findInstalledModel(storage, descriptor)
            // An installed model short-circuits: only COMPLETED at 1.0 is reported.
            if (localResult != null) {
                reportStage(onProgress, startTimeMs, ModelPreparationStage.COMPLETED, 1.0)
                return localResult
            }

            // Check if an existing file matches the descriptor
            val reuseExistingFile = stagingFile.isFile && PackageVerifier.computeSha256(stagingFile).equals(descriptor.sha256, ignoreCase = true)
            // A matching leftover file skips the network; progress jumps to a full download sized
            // by descriptor.size.
            if (reuseExistingFile) {
                onProgress?.invoke(
                    ModelPreparationProgress(
                        stage = ModelPreparationStage.DOWNLOADING,
                        fractionCompleted = 1.0.coerceIn(0.0, 1.0),
                        elapsedTime = (SystemClock.elapsedRealtime() - startTimeMs) / 1000.0,
                        receivedBytes = descriptor.size,
                        totalBytes = descriptor.size
                    )
                )
                reportStage(onProgress, startTimeMs, ModelPreparationStage.VERIFYING, 0.0)
            } else {
                // A stale or partial file is removed, and the directory created, before
                // downloading into the same path.
                stagingFile.delete()
                packageDir.mkdirs()

                // The downloader receives byte progress, a hook announcing verification, and a
                // cancellation check on this job.
                val downloadProgressReporter = DownloadProgressReporter(onProgress, startTimeMs)
                val verifyingStageReporter = VerifyingStageReporter(onProgress, startTimeMs)
                val verificationCancellation = CancelJobAction(jobContext)

                val downloader = ModelDownloader
                downloader.download(
                    descriptor,
                    stagingFile,
                    downloadProgressReporter,
                    verifyingStageReporter,
                    verificationCancellation
                )
            }

            // Both paths meet here; ensureActive throws on cancellation so installation never
            // starts.
            reportStage(onProgress, startTimeMs, ModelPreparationStage.VERIFYING, 1.0)
            jobContext.ensureActive()

            // DECRYPTING, bracketed by 0.0 and 1.0 events, covers installing from the staged file.
            reportStage(onProgress, startTimeMs, ModelPreparationStage.DECRYPTING, 0.0)
            val installedDir = ModelStore.installPackage(storage, descriptor, stagingFile)
            reportStage(onProgress, startTimeMs, ModelPreparationStage.DECRYPTING, 1.0)
            reportStage(onProgress, startTimeMs, ModelPreparationStage.COMPLETED, 1.0)

            return installedDir
        }
    }

    companion object {
        /**
         * Sends a stage event with zero byte counts; fraction 1.5 becomes 1.0, and a null callback
         * does nothing.
         */
        @JvmStatic
        fun reportStage(onProgress: ((ModelPreparationProgress) -> Unit)?, startTimeMs: Long, stage: ModelPreparationStage, fraction: Double) {
            onProgress?.invoke(
                ModelPreparationProgress(
                    stage = stage,
                    fractionCompleted = fraction.coerceIn(0.0, 1.0),
                    elapsedTime = (SystemClock.elapsedRealtime() - startTimeMs) / 1000.0,
                    receivedBytes = 0,
                    totalBytes = 0
                )
            )
        }
    }
}
