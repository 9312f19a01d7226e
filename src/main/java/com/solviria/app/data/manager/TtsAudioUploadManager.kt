/*
 * Packs played TTS audio into an AES-256 encrypted zip in the app's files directory and uploads
 * one pending archive at a time. Both public entry points launch on the IO dispatcher in the given
 * scope and take the same mutex, so a compress run and a resume run never interleave. The compress
 * path copies audio into a timestamped cache folder, zips it, then runs the single-upload step.
 * That step keeps only the newest pending zip and deletes it only after a successful upload, so a
 * failed archive waits for a later checkAndResumeUpload.
 */
package com.solviria.app.data.manager

import android.content.Context
import app.log.ReaderLogger
import com.solviria.app.core.handler.upload.UploadFileParams
import com.solviria.app.core.utils.FileChecksum
import com.solviria.app.reader.tts.chunk.ChunkFeedbackAudioCollector
import com.solviria.mid.commonbiz.upload.UploadFacade
import app.keys.PackageVerifier
import net.lingala.zip4j.ZipFile
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod
import java.io.File

class TtsAudioUploadManager(
    private val applicationScope: CoroutineScope,
    private val fileUploadBus: UploadFacade
) {
    /**
     * Serialises all zipping and uploading. Kotlin's Mutex is not reentrant, so code already
     * inside withLock must not lock it again.
     */
    private val uploadMutex = Mutex()

    fun checkAndResumeUpload(context: Context) {
        // The coroutine holds only the application context, so the caller's own context is not
        // kept alive during IO work.
        val appContext = context.applicationContext
        applicationScope.launch(Dispatchers.IO) {
            uploadMutex.withLock {
                performSingleUpload(appContext)
            }
        }
    }

    /**
     * 将已播放的TTS音频打包为加密zip后上传。
     */
    fun compressAndUpload(context: Context) {
        val appContext = context.applicationContext
        applicationScope.launch(Dispatchers.IO) {
            uploadMutex.withLock { compressAndUploadInternal(appContext) }
        }
    }

    private suspend fun compressAndUploadInternal(context: Context) {
        // Each run gets its own timestamped subfolder, and the finally block removes it whether
        // zipping succeeds, fails or finds no audio.
        val tempDir = File(File(context.cacheDir, "tts_audio_feedback"), System.currentTimeMillis().toString())
        try {
            // The collector is given a 10 MiB cap (MAX_ZIP_INPUT_BYTES) on the audio it copies
            // into tempDir.
            val audioFiles =
                ChunkFeedbackAudioCollector.copyPlayedAudioForFeedback(
                    destinationDir = tempDir,
                    maxBytes = MAX_ZIP_INPUT_BYTES
                )
            if (audioFiles.isEmpty()) {
                ReaderLogger.debug(TAG, "compressAndUpload: no played audio file")
                return
            }

            val zipFile = newZipFile(context)
            val created = createEncryptedZip(audioFiles, zipFile)
            if (created) {
                // The upload step picks the pending zip with the latest modification time, which
                // is normally the archive just written.
                performSingleUpload(context)
            } else {
                // A failed or empty archive is removed here so it is not later taken as a pending
                // upload.
                deleteFile(zipFile)
            }
        } finally {
            tempDir.deleteRecursively()
        }
    }

    /**
     * Returns true only if the archive exists and is non-empty after writing. Any exception,
     * including one from addFile, is logged and yields false, and the caller then deletes any
     * partial output.
     */
    private fun createEncryptedZip(audioFiles: List<File>, destination: File): Boolean {
        return try {
            destination.parentFile?.mkdirs()

            val zipParameters = ZipParameters().apply {
                isEncryptFiles = true
                encryptionMethod = EncryptionMethod.AES
                aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
            }

            val password = "<zip-password>".toCharArray()
            // use closes the zip writer after every audio file has been added.
            ZipFile(destination, password).use { zipWriter ->
                for (audioFile in audioFiles) {
                    zipWriter.addFile(audioFile, zipParameters)
                }
            }

            ReaderLogger.info(
                TAG,
                "createEncryptedZip: file=${destination.name}, audioCount=${audioFiles.size}, size=${destination.length()}"
            )
            destination.isFile && destination.length() > 0L
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "createEncryptedZip failed: ${e.message}")
            false
        }
    }

    private fun newZipFile(context: Context): File {
        // The name is FILE_PREFIX, then epoch millis, then .zip, for example
        // android_readin_tts_audio_123.zip, which isPendingZip matches.
        val fileName = "$FILE_PREFIX${System.currentTimeMillis()}$FILE_EXTENSION"
        return File(getFeedbackDirectory(context), fileName)
    }

    private fun deleteFile(file: File) {
        if (file.exists() && !file.delete()) {
            ReaderLogger.warn(TAG, "deleteFile failed: ${file.absolutePath}")
        }
    }

    private fun getFeedbackDirectory(context: Context): File {
        // Archives live under filesDir rather than the cache, so a pending zip stays until it is
        // uploaded or deleted.
        val file = File(context.filesDir, "feedback/tts_audio")
        file.mkdirs()
        return file
    }

    private suspend fun performSingleUpload(context: Context) {
        // listFiles returns null if the directory cannot be read, and that case is handled like an
        // empty list.
        val archives = getFeedbackDirectory(context)
            .listFiles { file -> file.isPendingZip() }
            ?.sortedWith(NewestFirstComparator())

        if (archives.isNullOrEmpty()) {
            ReaderLogger.debug(TAG, "performSingleUpload: no pending zip")
            return
        }

        val fileToUpload = archives.first()
        // Older pending zips are deleted before the upload is tried, so at most one archive
        // survives a failed upload.
        archives.drop(1).forEach { oldFile ->
            deleteFile(oldFile)
        }

        // An empty archive is discarded without an upload attempt.
        if (fileToUpload.length() <= 0L) {
            deleteFile(fileToUpload)
            return
        }

        val isUploadSuccess = uploadSingleFile(fileToUpload)
        if (isUploadSuccess) {
            ReaderLogger.info(TAG, "performSingleUpload: success, file=${fileToUpload.name}")
            deleteFile(fileToUpload)
        } else {
            ReaderLogger.error(TAG, "performSingleUpload: failed, file kept=${fileToUpload.name}")
        }
    }

    private fun File.isPendingZip(): Boolean {
        return isFile && name.startsWith(FILE_PREFIX) && name.endsWith(FILE_EXTENSION)
    }

    /**
     * Returns false on any exception or when UploadFileParams.create returns null. Otherwise it
     * returns the outcome UploadStateCollector recorded, which stays false if no Success event
     * arrived.
     */
    private suspend fun uploadSingleFile(file: File): Boolean {
        var isSuccess = false
        try {
            // The task id joins the business type and the file name, for example
            // tts_audio_android_readin_tts_audio_123.zip, so it stays the same across retries of
            // the same file.
            val entityId = "${BIZ_TYPE_TTS_AUDIO}_${file.name}"
            val previewName = file.absolutePath
            val fileHash = PackageVerifier.computeSha256(file)
            val fileSize = file.length()
            val clientContentHash = with(FileChecksum) { file.fileMd5() }.orEmpty()

            val uploadParams = UploadFileParams.create(
                bizType = BIZ_TYPE_TTS_AUDIO,
                taskId = entityId,
                localFilePath = previewName,
                fileName = file.name,
                extension = FILE_TYPE,
                fileSize = fileSize,
                md5 = clientContentHash,
                chunkSize = DEFAULT_CHUNK_SIZE
            ) ?: return false

            val uploadState = Ref.BooleanRef()
            // collect suspends until the upload flow completes, and the collector writes the
            // outcome into uploadState.
            fileUploadBus
                .observeUpload(uploadParams)
                .collect(UploadStateCollector(uploadState))

            isSuccess = uploadState.element
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "uploadSingleFile failed: ${e.message}")
        }
        return isSuccess
    }

    companion object {
        private const val TAG = "TtsAudioUploadManager"
        private const val BIZ_TYPE_TTS_AUDIO = "tts_audio"
        private const val FILE_PREFIX = "android_readin_tts_audio_"
        private const val FILE_TYPE = "zip"
        private const val FILE_EXTENSION = ".$FILE_TYPE"
        /**
         * Upload chunks are 1 MiB, which is 1,048,576 bytes.
         */
        private const val DEFAULT_CHUNK_SIZE = 1024L * 1024L
        /**
         * 10 MiB, which is 10,485,760 bytes.
         */
        private const val MAX_ZIP_INPUT_BYTES = 10L * 1024L * 1024L
    }
}
