/*
 * Caches background-music audio in an app-private directory, naming each file from the sound id
 * plus a SHA-256 hex of its URL, with a ".audio" suffix. getOrDownload returns an existing
 * non-empty file or removes the stale one, starts a download and suspends until the first
 * Completed or Failed event. The other methods rely on the same naming: one deletes other versions
 * of a sound, one picks the newest earlier version, and one cancels a download by its prefixed id.
 * File work runs on Dispatchers.IO.
 */
package com.solviria.app.reader.backgroundmusic.data

import android.content.Context
import com.solviria.app.core.handler.download.IDownloader
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import download.DownloaderProvider

class BackgroundMusicLocalRepository(
    context: Context,
    private val downloader: IDownloader = DownloaderProvider.get(),
) {
    /**
     * Created only by getOrDownload, so listFiles can return null before then; the listing methods
     * then do nothing or return null.
     */
    private val musicDirectory: File = File(context.applicationContext.filesDir, "background_music")

    suspend fun deleteOldVersions(soundId: String, keepMediaKey: String) {
        withContext(Dispatchers.IO) {
            val keepFileName = "$keepMediaKey.audio"
            val prefix = "${soundId}_"
            musicDirectory.listFiles()?.forEach { file ->
                if (file.isFile && file.name.startsWith(prefix) && file.name.endsWith(".audio") && file.name != keepFileName) {
                    file.delete()
                }
            }
        }
    }

    suspend fun findPreviousVersion(soundId: String, currentMediaKey: String): File? {
        return withContext(Dispatchers.IO) {
            val currentFileName = "$currentMediaKey.audio"
            val prefix = "${soundId}_"
            musicDirectory.listFiles()
                ?.filter { it.isFile && it.length() > 0L && it.name.startsWith(prefix) && it.name.endsWith(".audio") && it.name != currentFileName }
                ?.maxByOrNull { it.lastModified() }
        }
    }

    fun deleteDownload(mediaKey: String) {
        // Uses the same prefixed id as getOrDownload, so it cancels that job but leaves any file
        // on disk.
        downloader.cancelById(buildPrefixedKey(mediaKey))
    }

    suspend fun getOrDownload(soundId: String, audioUrl: String): Result<File> {
        val mediaKey = buildCacheName(soundId, audioUrl)
        val audioFile = File(musicDirectory, "$mediaKey.audio")

        // Reuse an already downloaded, non-empty file
        val localFile = withContext(Dispatchers.IO) {
            // A zero-length file counts as missing, so it will be downloaded again.
            if (!audioFile.isFile || audioFile.length() <= 0L) null else audioFile
        }
        if (localFile != null) {
            return Result.success(localFile)
        }

        withContext(Dispatchers.IO) {
            if (audioFile.exists()) {
                audioFile.delete()
            }
            musicDirectory.mkdirs()
        }

        // Wait for the first terminal download event
        val event = downloader.download(
            IDownloader.DownloadParams(
                uniqueId = buildPrefixedKey(mediaKey),
                fileUrl = audioUrl,
                downloadDir = musicDirectory,
                downloadFileName = audioFile.name,
                useRangeDownload = true,
                maxRetryCount = 3,
                tag = "background_music",
                priority = IDownloader.DownloadPriority.HIGH,
            ),
        ).filter {
            // first() suspends until a terminal event arrives and throws if the flow ends without
            // one.
            it is IDownloader.DownloadEvent.Completed || it is IDownloader.DownloadEvent.Failed
        }.first()

        return when (event) {
            is IDownloader.DownloadEvent.Completed -> withContext(Dispatchers.IO) {
                // A Completed event alone is not trusted; the file must also exist and be
                // non-empty.
                if (audioFile.isFile && audioFile.length() > 0L) {
                    Result.success(audioFile)
                } else {
                    Result.failure(IOException("Downloaded background music is empty"))
                }
            }
            is IDownloader.DownloadEvent.Failed -> Result.failure(IOException(event.errorMessage))
            else -> Result.failure(IOException("Unexpected background music download state"))
        }
    }

    fun buildCacheName(soundId: String, audioUrl: String): String {
        // The same URL always gives the same name, while a changed URL gives a new file that
        // deleteOldVersions can later keep.
        return "${soundId}_${sha256Hex(audioUrl)}"
    }

    private fun buildPrefixedKey(mediaKey: String): String {
        return "background_music_$mediaKey"
    }

    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Masking maps negative bytes to 0..255, so -1 formats as "ff" and the result is always 64
        // characters.
        return digest.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }
}
