/*
 * Prefetches the reader's voice preview resources (one avatar image and one demo audio file per
 * voice) into the cache folder "reader_prepare", and refreshes the server font list. Both jobs are
 * throttled by their own timestamp, and each timestamp is updated only after a successful fetch.
 * prepareVoice gets the voice list from ReaderRepository, collects the files not yet on disk and
 * downloads them four at a time. The companion getters then resolve each voice to its cached file
 * path, falling back to the remote URL. Both timestamps start at 0, so the first call to each job
 * always runs.
 */
package com.solviria.app.reader.manager

import app.log.ReaderLogger
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.page.ReaderRepository
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import download.DownloaderProvider

/**
 * 资源相关预拉取
 * 需要注意设置缓存机制
 */
class ResourcePrepareManager {

    private val lastVoicePrepareAt = AtomicLong(0L)
    private val lastFontPrepareAt = AtomicLong(0L)
    /**
     * Set only while prepareVoice is running; prepareServerFontList does not check it.
     */
    private val preparing = AtomicBoolean(false)

    companion object {
        // Returns the absolute path of the downloaded image if it exists, otherwise the avatar URL
        // if it is not blank, otherwise null. The name must match the one built in
        // downloadMissingVoiceResources: voiceEngine "x" maps to reader_prepare/x_img.
        fun getImagePath(voiceItem: RemoteVoice): String? {
            val preFiles = File(BaseApp.getInstance().cacheDir, "reader_prepare").apply {
                if (!exists()) mkdirs()
            }

            // Files are keyed only by voiceEngine, so voices that share an engine share one cached
            // file.
            return File(preFiles, "${voiceItem.voiceEngine}_img")
                .takeIf { it.exists() }?.absolutePath
                ?: voiceItem.avatar
                    ?.takeIf { it.isNotBlank() }
        }

        // Same lookup as getImagePath, but for the demo audio file saved as "<voiceEngine>_voice".
        fun getVoicePath(voiceItem: RemoteVoice): String? {
            val preFiles = File(BaseApp.getInstance().cacheDir, "reader_prepare").apply {
                if (!exists()) mkdirs()
            }

            return File(preFiles, "${voiceItem.voiceEngine}_voice")
                .takeIf { it.exists() }?.absolutePath
                ?: voiceItem.demoFile
                    ?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * A getter, not a stored value, so the folder is created again on each access if the cache has
     * been cleared in the meantime.
     */
    private val prepareDirectory get() = File(BaseApp.getInstance().cacheDir, "reader_prepare").apply {
        if (!exists()) {
            mkdirs()
        }
    }

    private data class VoiceResourceDownload(
        val fileName: String,
        val fileUrl: String,
    )

    private data class VoicePrepareStats(
        val totalResources: Int,
        val cachedResources: Int,
        val missingResources: Int,
        val downloadSuccessCount: Int,
        val downloadFailureCount: Int,
    )

    // Cached resources are considered fresh for four hours
    private fun isCacheStale(lastPrepareAt: AtomicLong): Boolean {
        /**
         * Checks for 14,400,000 ms or more since the last success. The >= means exactly four hours
         * already counts as stale, and a timestamp still at 0 is always stale.
         */
        return System.currentTimeMillis() - lastPrepareAt.get() >= 14_400_000L
    }

    /**
     * Checks only whether the file exists; an empty URL is still queued when the file is absent.
     */
    private fun addMissingResource(fileName: String, fileUrl: String, missingResources: MutableList<VoiceResourceDownload>) {
        if (!File(prepareDirectory, fileName).exists()) {
            missingResources.add(VoiceResourceDownload(fileName, fileUrl))
        }
    }

    /**
     * Uses the file name as the download's uniqueId and saves the file into prepareDirectory under
     * that same name. It suspends until this file's download finishes.
     */
    private suspend fun downloadFile(resource: VoiceResourceDownload): Boolean {
        val params = IDownloader.DownloadParams(
            uniqueId = resource.fileName,
            fileUrl = resource.fileUrl,
            downloadDir = prepareDirectory,
            downloadFileName = resource.fileName,
            useRangeDownload = true,
            maxRetryCount = 1,
            tag = "preset_voice_avatar",
            priority = IDownloader.DownloadPriority.LOW,
        )

        // Progress events are ignored. If the flow ends without Completed or Failed, first()
        // throws NoSuchElementException, which reaches the catch in prepareVoice.
        val event = DownloaderProvider.get().download(params)
            .filter { it is IDownloader.DownloadEvent.Completed || it is IDownloader.DownloadEvent.Failed }
            .first()

        // Only a Failed event counts as failure; Completed returns true.
        return if (event is IDownloader.DownloadEvent.Failed) {
            ReaderLogger.debug(
                "ResourcePrepareManager",
                "downloadFile failed: fileName=${resource.fileName}, ${event.errorMessage}",
            )
            false
        } else {
            true
        }
    }

    private suspend fun downloadMissingVoiceResources(voices: List<RemoteVoice>): VoicePrepareStats {
        // Two resources per voice, so 3 voices give 6.
        val totalResources = voices.size * 2
        val missingResources = buildList<VoiceResourceDownload> {
            voices.forEach {
                addMissingResource("${it.voiceEngine}_img", it.avatar.orEmpty(), this)
                addMissingResource("${it.voiceEngine}_voice", it.demoFile.orEmpty(), this)
            }
        }

        // When every file is already on disk, no download starts and all resources are reported as
        // cached.
        if (missingResources.isEmpty()) {
            ReaderLogger.debug("ResourcePrepareManager", "downloadMissingVoiceResources skipped: all resources cached")
            return VoicePrepareStats(
                totalResources = totalResources,
                cachedResources = totalResources,
                missingResources = 0,
                downloadSuccessCount = 0,
                downloadFailureCount = 0,
            )
        }

        ReaderLogger.debug(
            "ResourcePrepareManager",
            "downloadMissingVoiceResources start: missing=${missingResources.size}, totalVoices=${voices.size}",
        )

        // The counters are updated only after awaitAll, in the calling coroutine, so the async
        // blocks never change them at the same time.
        var successCount = 0
        var failureCount = 0
        // Download in batches of four parallel requests
        missingResources.chunked(4).forEach { batch ->
            coroutineScope {
                val results = batch.map { resource ->
                    async { downloadFile(resource) }
                }.awaitAll()
                results.forEach { if (it) successCount++ else failureCount++ }
            }
        }

        // For example, 6 resources with 2 missing give cachedResources 4.
        return VoicePrepareStats(
            totalResources = totalResources,
            cachedResources = totalResources - missingResources.size,
            missingResources = missingResources.size,
            downloadSuccessCount = successCount,
            downloadFailureCount = failureCount,
        )
    }

    /**
     * Has no preparing guard, so calls that overlap can both fetch. A failure or exception leaves
     * lastFontPrepareAt unchanged, so the next call tries again.
     */
    suspend fun prepareServerFontList() {
        if (!isCacheStale(lastFontPrepareAt)) {
            ReaderLogger.debug("ResourcePrepareManager", "prepareServerFontList skipped: cache still fresh")
            return
        }

        val startedAt = System.currentTimeMillis()
        try {
            val result = ReaderRepository.getFontConfigsFromServer()
            if (result is Result.Success) {
                lastFontPrepareAt.set(System.currentTimeMillis())
                ReaderLogger.info(
                    "ResourcePrepareManager",
                    "prepareServerFontList summary: fonts=${result.data.size}, success=true, durationMs=${System.currentTimeMillis() - startedAt}",
                )
            } else {
                ReaderLogger.error(
                    "ResourcePrepareManager",
                    "Failed to get server font configs"
                )
            }
        } catch (e: Exception) {
            ReaderLogger.error("ResourcePrepareManager", "prepareServerFontList error: ${e.message}")
        }
    }

    suspend fun prepareVoice() {
        // Only one caller can switch the flag from false to true; any other caller returns at once
        // without waiting.
        if (!preparing.compareAndSet(false, true)) {
            ReaderLogger.debug("ResourcePrepareManager", "Already preparing, ignore this call")
            return
        }
        try {
            // Returning here still runs the finally block, which clears the flag.
            if (!isCacheStale(lastVoicePrepareAt)) {
                ReaderLogger.debug("ResourcePrepareManager", "prepareVoice skipped: cache still fresh")
                return
            }

            val startedAt = System.currentTimeMillis()
            val result = ReaderRepository.getRemoteVoiceFromServerNew()
            if (result is Result.Success) {
                val stats = downloadMissingVoiceResources(result.data)
                // Set even when some downloads failed, so those files are not retried until four
                // hours have passed.
                lastVoicePrepareAt.set(System.currentTimeMillis())
                ReaderLogger.info(
                    "ResourcePrepareManager",
                    "prepareVoice summary: voices=${result.data.size}, resources=${stats.totalResources}, cached=${stats.cachedResources}, missing=${stats.missingResources}, downloaded=${stats.downloadSuccessCount}, failed=${stats.downloadFailureCount}, durationMs=${System.currentTimeMillis() - startedAt}",
                )
            } else {
                // This result is only checked for emptiness, and "Failed to get remote voices" is
                // logged either way. The timestamp stays unchanged, so the next call tries again.
                val result = ReaderRepository.getRemoteVoices()
                if (result.isEmpty()) {
                    ReaderLogger.error(
                        "ResourcePrepareManager",
                        "Failed to get remote voice and local pref is empty"
                    )
                }

                ReaderLogger.error(
                    "ResourcePrepareManager",
                    "Failed to get remote voices"
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
            ReaderLogger.error("ResourcePrepareManager", "prepareResources error: ${e.message}")
        } finally {
            // Cleared on every exit path, so an exception cannot leave later calls blocked.
            preparing.set(false)
        }
    }
}
