/*
 * Keeps downloaded offline TTS voice files on disk, one demo clip and one reference audio per
 * voice version, and records in a JSON snapshot in a preferences DataStore which version of each
 * voice is ready. ensureActiveVoiceAssets checks its input and returns the stored record if that
 * version's files are still present. Otherwise it fetches both files in parallel through
 * downloadAndValidate and then rewrites the snapshot with the new record. discardIncompleteAssets
 * deletes the directories of listed versions that aren't the current valid ones, and activeVoice
 * returns a record only while both of its files are non-empty. A per-voice-id mutex serializes
 * install and cleanup for one voice, and a separate mutex guards the snapshot's read-modify-write;
 * both sit in the companion, so every instance shares them.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.edit
import app.log.ReaderLogger
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.handler.download.IDownloader.DownloadEvent
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.network.response.OfflineVoiceDownloadDTO
import com.squareup.moshi.JsonAdapter
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class OfflineVoiceAssetStore(context: Context) {
    private val appContext = context.applicationContext
    private val snapshotAdapter: JsonAdapter<OfflineVoiceAssetSnapshot> = MoshiProvider.getMoshi().adapter(
        OfflineVoiceAssetSnapshot::class.java,
    )

    /**
     * The whole install runs under this voice's own lock, so two calls for one id never download
     * into the same directory at once, while different ids proceed in parallel. Bad input throws
     * IllegalArgumentException, and a failed file throws OfflineVoiceAssetException.
     */
    suspend fun ensureActiveVoiceAssets(
        voice: OfflineVoiceDownloadDTO,
        downloader: IDownloader,
        downloadTag: String,
        onFileState: ((OfflineVoiceAssetKind, DownloadEvent) -> Unit)? = null,
    ): OfflineVoiceAssetRecord? = voiceLock(voice.voiceId).withLock {
        require(
            voice.voiceId.isNotBlank() &&
                voice.version.isNotBlank() &&
                voice.referenceText.isNotBlank() &&
                downloadTag.isNotBlank(),
        ) {
            "Invalid offline voice identity"
        }
        require(
            voice.demoFile.startsWith("https://") &&
                voice.referenceAudio.startsWith("https://"),
        ) {
            "Offline voice files must use HTTPS"
        }
        val existing = findRecord(voice.voiceId)
        // A record is reused only if it has the requested version and both files are non-empty
        // files; a stale or damaged record falls through to a reinstall.
        if (existing?.version == voice.version && validateFiles(existing)) {
            return@withLock existing
        }

        val voiceDir = getVoiceDir(voice.voiceId, voice.version)
        // File names come from a hash of the URL, so a new URL under the same version gets a new
        // name. For example ".../clip.MP3" becomes "demo-" plus 64 hex characters plus ".mp3".
        val demoFile = File(
            voiceDir,
            "demo-${sha256Hex(voice.demoFile)}${extensionOf(voice.demoFile)}",
        )
        val referenceFile = File(
            voiceDir,
            "reference-${sha256Hex(voice.referenceAudio)}${extensionOf(voice.referenceAudio)}",
        )
        ReaderLogger.info(
            TAG,
            "Installing offline voice: id=${voice.voiceId}, version=${voice.version}",
        )
        // downloadAndValidate returns failures instead of throwing them, so one failing file
        // doesn't cancel its sibling; cancellation still propagates through coroutineScope.
        val failures = coroutineScope {
            val demoDownload = async {
                downloadAndValidate(
                    downloader = downloader,
                    tag = downloadTag,
                    voice = voice,
                    kind = OfflineVoiceAssetKind.DEMO,
                    target = demoFile,
                    onFileState = onFileState,
                )
            }
            val referenceDownload = async {
                downloadAndValidate(
                    downloader = downloader,
                    tag = downloadTag,
                    voice = voice,
                    kind = OfflineVoiceAssetKind.REFERENCE,
                    target = referenceFile,
                    onFileState = onFileState,
                )
            }
            demoDownload.await() to referenceDownload.await()
        }
        (failures.first ?: failures.second)?.let { failure ->
            ReaderLogger.warn(
                TAG,
                "Offline voice files incomplete: id=${voice.voiceId}, version=${voice.version}, " +
                    "error=${failure.javaClass.simpleName}",
            )
            // If both files failed, the demo failure becomes the cause. In every failure case no
            // record is written.
            throw OfflineVoiceAssetException("Offline voice files incomplete", failure)
        }

        val record = OfflineVoiceAssetRecord(
            voiceId = voice.voiceId,
            version = voice.version,
            demoFilePath = demoFile.absolutePath,
            referenceAudioPath = referenceFile.absolutePath,
            referenceText = voice.referenceText,
        )
        // storeMutex makes the read, filter and write one step across all voices, so concurrent
        // installs of different voices don't drop each other's records. filterNot keeps one record
        // per id, which readSnapshot's duplicate check requires.
        storeMutex.withLock {
            val snapshot = readSnapshot()
            writeSnapshot(
                snapshot.copy(
                    records = snapshot.records.filterNot { it.voiceId == voice.voiceId } + record,
                ),
            )
        }
        ReaderLogger.info(
            TAG,
            "Offline voice ready: id=${voice.voiceId}, version=${voice.version}",
        )
        return@withLock record
    }

    /**
     * Each voice is handled under its own lock, so cleanup can't race an install of the same id. A
     * per-voice error is counted and logged and the loop continues, but cancellation is rethrown
     * and stops it.
     */
    suspend fun discardIncompleteAssets(voices: List<OfflineVoiceDownloadDTO>) {
        var failed = 0
        voices.forEach { voice ->
            try {
                voiceLock(voice.voiceId).withLock {
                    val record = findRecord(voice.voiceId)
                    val current = record?.version == voice.version &&
                        validateFiles(record)
                    if (!current) {
                        val voiceDir = getVoiceDir(voice.voiceId, voice.version)
                        val cleaned = withContext(Dispatchers.IO) {
                            // deleteRecursively also returns true when the directory doesn't
                            // exist, so a version that was never downloaded doesn't count as
                            // failed.
                            voiceDir.deleteRecursively()
                        }
                        if (!cleaned) {
                            failed++
                            ReaderLogger.warn(
                                TAG,
                                "Old offline voice files remain: id=${voice.voiceId}, version=${voice.version}",
                            )
                        }
                    }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                failed++
                ReaderLogger.warn(
                    TAG,
                    "Old offline voice cleanup failed: id=${voice.voiceId}, version=${voice.version}",
                    exception,
                )
            }
        }
        ReaderLogger.info(
            TAG,
            "Checked old offline voice downloads: count=${voices.size}, failed=$failed",
        )
    }

    /**
     * This read takes no voice lock and doesn't check the version; it only confirms that the
     * recorded files still exist.
     */
    suspend fun activeVoice(voiceId: String): OfflineVoiceAssetRecord? {
        val record = findRecord(voiceId) ?: return null
        if (!validateFiles(record)) {
            ReaderLogger.warn(
                TAG,
                "Offline voice active files invalid: id=$voiceId, version=${record.version}",
            )
            return null
        }
        return record
    }

    private suspend fun findRecord(voiceId: String): OfflineVoiceAssetRecord? =
        readSnapshot().records.firstOrNull { it.voiceId == voiceId }

    private fun extensionOf(url: String): String {
        val extension = Uri.parse(url).lastPathSegment
            ?.substringAfterLast('.', "")
            ?.lowercase(Locale.ROOT)
            .orEmpty()
        return if (extension in AUDIO_EXTENSIONS) ".$extension" else ""
    }

    private suspend fun validateFiles(record: OfflineVoiceAssetRecord): Boolean =
        withContext(Dispatchers.IO) {
            File(record.demoFilePath).isNonEmptyFile() &&
                File(record.referenceAudioPath).isNonEmptyFile()
        }

    /**
     * Hashing the id and the version turns any characters in them into fixed 64-hex folder names.
     */
    private fun getVoiceDir(voiceId: String, version: String): File =
        File(
            OfflineTtsStorage.getStorageDir(appContext),
            "offline-tts/voices/${sha256Hex(voiceId)}/${sha256Hex(version)}",
        )

    /**
     * Kotlin's getOrPut on a ConcurrentMap uses putIfAbsent, so racing callers receive the same
     * Mutex. Entries stay for the life of the process.
     */
    private fun voiceLock(voiceId: String): Mutex = voiceLocks.getOrPut(voiceId) { Mutex() }

    /**
     * A missing key gives an empty snapshot. Null JSON, a schema version other than 1, or
     * duplicate ids (ids [a, a] give a set of size 1 against 2 records) are wrapped in
     * OfflineVoiceAssetException, so callers fail instead of acting on them.
     */
    private suspend fun readSnapshot(): OfflineVoiceAssetSnapshot = try {
        val raw = appContext.offlineTtsPreference().data.first()[voiceAssetsKey]
        if (raw == null) {
            OfflineVoiceAssetSnapshot()
        } else {
            val snapshot = requireNotNull(
                snapshotAdapter.fromJson(raw),
                { "Empty voice asset record" },
            )
            require(
                snapshot.recordSchemaVersion == 1 &&
                    snapshot.records.map { it.voiceId }.toSet().size == snapshot.records.size,
            ) {
                "Unsupported or duplicated voice asset record"
            }
            snapshot
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        ReaderLogger.warn(TAG, "Offline voice asset record invalid", exception)
        throw OfflineVoiceAssetException(
            "Offline voice asset record invalid",
            exception,
        )
    }

    /**
     * edit is atomic on its own but not together with an earlier read, which is why callers hold
     * storeMutex around the pair.
     */
    private suspend fun writeSnapshot(snapshot: OfflineVoiceAssetSnapshot) {
        appContext.offlineTtsPreference().edit { preferences ->
            preferences[voiceAssetsKey] = snapshotAdapter.toJson(snapshot)
        }
    }

    /**
     * Returns null on success or the exception on failure. Each outcome is also reported through
     * onFileState.
     */
    private suspend fun downloadAndValidate(
        downloader: IDownloader,
        tag: String,
        voice: OfflineVoiceDownloadDTO,
        kind: OfflineVoiceAssetKind,
        target: File,
        onFileState: ((OfflineVoiceAssetKind, DownloadEvent) -> Unit)?,
    ): Exception? {
        val sourceUrl = if (kind == OfflineVoiceAssetKind.DEMO) {
            voice.demoFile
        } else {
            voice.referenceAudio
        }
        // The hash names the file attempt, and the random UUID makes every attempt unique. The
        // same id is later used to cancel it.
        val downloadId = "offline-voice:" + sha256Hex(
            "${voice.voiceId}${voice.version}${kind.name}$sourceUrl",
        ) + ":" + UUID.randomUUID()
        try {
            // When OfflineVoiceManager.downloadVoice returns true, the target is reported complete
            // as it stands, without the size check.
            if (OfflineVoiceManager.downloadVoice(appContext, voice, target)) {
                onFileState?.invoke(kind, DownloadEvent.Completed(target.absolutePath))
                return null
            }
            // An empty file or a non-file left at the target is deleted first. If that delete
            // fails, the attempt aborts rather than downloading over it.
            if (withContext(Dispatchers.IO) { target.exists() && !target.isNonEmptyFile() } &&
                !withContext(Dispatchers.IO) { target.delete() }
            ) {
                throw OfflineVoiceAssetException("Cannot remove invalid voice file")
            }
            // Anything still at the target here is a non-empty file, so it is reused without
            // downloading.
            if (target.exists()) {
                onFileState?.invoke(kind, DownloadEvent.Completed(target.absolutePath))
                return null
            }

            // Waits for the first terminal download event.
            val result = downloader.download(
                IDownloader.DownloadParams(
                    uniqueId = downloadId,
                    fileUrl = sourceUrl,
                    downloadDir = target.parentFile!!,
                    downloadFileName = target.name,
                    useRangeDownload = true,
                    tag = tag,
                ),
            ).onEach { event ->
                onFileState?.invoke(kind, event)
            }.first { event ->
                event is DownloadEvent.Completed || event is DownloadEvent.Failed
            }

            // Only Completed or Failed can arrive because of the first filter. A Completed that
            // leaves an empty file falls through to the throw below.
            when (result) {
                is DownloadEvent.Failed -> throw OfflineVoiceAssetException(result.errorMessage)
                is DownloadEvent.Completed -> if (
                    withContext(Dispatchers.IO) { target.isNonEmptyFile() }
                ) {
                    onFileState?.invoke(kind, DownloadEvent.Completed(target.absolutePath))
                    return null
                }
                else -> Unit
            }
            throw OfflineVoiceAssetException("Downloaded voice file is invalid")
        } catch (exception: CancellationException) {
            // Cancelling the coroutine also cancels the downloader's job by id before rethrowing,
            // so the transfer doesn't continue in the background.
            downloader.cancelById(downloadId)
            ReaderLogger.info(
                TAG,
                "Offline voice file cancelled: id=${voice.voiceId}, kind=$kind",
            )
            throw exception
        } catch (exception: Exception) {
            ReaderLogger.warn(
                TAG,
                "Offline voice file failed: id=${voice.voiceId}, kind=$kind, " +
                    "error=${exception.javaClass.simpleName}",
            )
            // The caller's callback also sees a terminal Failed event, with a fallback message
            // when the exception has none.
            onFileState?.invoke(
                kind,
                DownloadEvent.Failed(exception.message ?: "Invalid voice file"),
            )
            return exception
        }
    }

    /**
     * Returns false for directories and for missing paths.
     */
    private fun File.isNonEmptyFile(): Boolean = isFile && length() > 0L

    private companion object {
        const val TAG = "OfflineVoiceAssetStore"
        val AUDIO_EXTENSIONS = setOf(
            "mp3",
            "m4a",
            "mp4",
            "wav",
            "aac",
            "ogg",
            "opus",
            "flac",
            "webm",
        )

        /**
         * Because these live in the companion, instances share them, so two stores in one process
         * still serialize on the same snapshot and voice ids.
         */
        private val storeMutex = Mutex()
        private val voiceLocks = ConcurrentHashMap<String, Mutex>()

        /**
         * The 32 digest bytes each format as two lowercase hex digits, negatives included, which
         * gives a 64-character string.
         */
        private fun sha256Hex(value: String): String {
            val digest = MessageDigest.getInstance("SHA-256")
            val hashBytes = digest.digest(value.toByteArray(Charsets.UTF_8))
            return hashBytes.joinToString(separator = "") { byte ->
                "%02x".format(byte)
            }
        }
    }
}
