/*
 * Resumes an offline TTS download by running model preparation and each catalog voice's asset
 * download concurrently in one coroutine scope. Voices whose demo and reference both already
 * succeeded are skipped, and the function returns only after every task completes.
 */
package com.solviria.app.reader.tts.offline

import com.solviria.app.reader.data.model.network.response.OfflineVoiceDownloadDTO
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun downloadResources(
    run: OfflineTtsDownloadRun,
    runner: OfflineTtsDownloadRunner,
    reporter: OfflineTtsDownloadRunner.StateReporter,
) {
    // coroutineScope makes a failure in any child cancel its siblings and rethrow here.
    coroutineScope {
        val modelPreparation = async {
            runner.resumeDownloadModel(run, reporter)
        }
        val voiceAssetDownloads = run.catalog.voices.map { voiceDto: OfflineVoiceDownloadDTO ->
            async {
                // first throws NoSuchElementException if a catalog voice has no matching run
                // entry.
                val voiceRun = run.voices.first { it.voiceId == voiceDto.voiceId }
                // Only voices whose demo and reference are not both done are downloaded again.
                val hasValidVoiceAssets = voiceRun.demo.status == OfflineDownloadUnitStatus.SUCCEEDED &&
                    voiceRun.reference.status == OfflineDownloadUnitStatus.SUCCEEDED
                if (!hasValidVoiceAssets) {
                    runner.resumeDownloadVoice(
                        runId = run.runId,
                        voice = voiceDto,
                        reporter = reporter,
                    )
                }
            }
        }
        modelPreparation.await()
        voiceAssetDownloads.forEach { it.await() }
    }
}
