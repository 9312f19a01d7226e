/*
 * Starts the upload of one clone sample file and streams its progress into the caller's channel.
 * It checks that the file exists, computes its MD5, size and extension, and builds upload
 * parameters. It then collects the repository's upload bus flow with a
 * SubmitCloneSampleFileCollector, which maps each upload event to a state. Failures found here are
 * sent as Error states rather than thrown to the caller.
 */
package com.solviria.feature.valnetro.impl.data.repository.clone

import app.log.ReaderLogger
import com.blankj.utilcode.util.FileUtils
import com.solviria.app.core.handler.upload.UploadFileParams
import com.solviria.app.core.utils.FileChecksum
import com.solviria.feature.valnetro.impl.data.model.domain.VoiceSubmitProcessState
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.channels.SendChannel

class SubmitCloneSampleFileProducer(
    private val filePath : String,
    private val repository : ValneTroRepository,
) {
    companion object {
        private const val TAG = "ValneTroRepository"
        /**
         * 1024 × 1024 = 1,048,576 bytes per upload chunk.
         */
        private const val FILE_UPLOAD_CHUNK_SIZE = 1024L * 1024
    }

    /**
     * Suspends until the upload flow finishes, because collect returns only then; callers can
     * invoke the instance like a function.
     */
    suspend operator fun invoke(
        channel : SendChannel<VoiceSubmitProcessState>
    ) {
        ReaderLogger.info(TAG, "submitCloneSampleFile start: filePath=$filePath")
        val sampleFile = File(filePath)
        if (!sampleFile.exists()) {
            ReaderLogger.error(TAG, "submitCloneSampleFile: file not exists")
            // A missing file yields exactly one Error state carrying the path, and no upload is
            // started.
            channel.send(VoiceSubmitProcessState.Error(FileNotFoundException(filePath)))
            return
        }

        try {
            // A null checksum falls back to an empty string, which then feeds both the task id
            // suffix and the md5 field.
            val md5 = with(FileChecksum) { sampleFile.fileMd5() } ?: ""
            val size = sampleFile.length()
            val extension = FileUtils.getFileExtension(filePath)
            // The last factory parameter keeps its default value
            val uploadParams = UploadFileParams.create(
                taskId = "voice_clone_${md5}",
                localFilePath = filePath,
                fileName = sampleFile.name,
                extension = extension,
                fileSize = size,
                md5 = md5,
                chunkSize = FILE_UPLOAD_CHUNK_SIZE,
            )
            // A null from create is reported as an invalid-size IllegalArgumentException, with the
            // size and chunk size logged.
            if (uploadParams != null) {
                repository.fileUploadBus
                    .observeUpload(uploadParams)
                    .collect(SubmitCloneSampleFileCollector(channel, repository))
            } else {
                val exception = IllegalArgumentException("Invalid upload file size: $size")
                ReaderLogger.error(TAG, "submitCloneSampleFile: invalid file upload params, fileSize=$size, chunkSize=$FILE_UPLOAD_CHUNK_SIZE")
                channel.send(VoiceSubmitProcessState.Error(exception))
            }
        } catch (e: Exception) {
            // Catches errors from checksum, file reads and upload collection, sending one Error
            // state.
            ReaderLogger.error(TAG, "submitCloneSampleFile unexpected error: ${e.message}")
            channel.send(VoiceSubmitProcessState.Error(e))
        }
    }

}
