/*
 * Exports app logs into a timestamped zip archive through a LogHandler set from outside, then
 * uploads the newest pending archive through UploadFacade on the application scope's IO
 * dispatcher. compressAndUpload exports the logs and starts an upload pass from the export's
 * success callback. checkAndResumeUpload starts the same pass directly, for archives left over
 * from earlier runs. Each pass keeps only the newest matching archive, deletes older or empty
 * ones, and deletes the uploaded archive only after a Success event. setCompressor must be called
 * before compressAndUpload, or that call does nothing.
 */
package com.solviria.app.data.manager

import android.content.Context
import app.log.LogHandler
import app.log.ReaderLogger
import com.solviria.app.core.handler.upload.UploadFileParams
import com.solviria.app.core.handler.upload.UploadResult
import com.solviria.app.core.utils.FileChecksum
import com.solviria.mid.commonbiz.upload.UploadFacade
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.net.URLConnection
import java.io.File

/**
 * Android 日志上传管理器（核心逻辑封装）
 */
class LogUploadManager(
    private val applicationScope: CoroutineScope,
    private val fileUploadBus: UploadFacade,
) {

    /**
     * Stays null until setCompressor is called; compressAndUpload returns early while it is null.
     */
    private var compressor: LogHandler? = null

    /**
     * Set at the start of performSingleUpload and cleared in its finally block, so a pass
     * triggered while another is running is skipped, not queued.
     */
    @Volatile
    private var uploadRunning = false
    
    /**
     * The name comes from the current time, so each call gives a new path in the log directory
     * that matches the prefix and ".zip" filter in performSingleUpload.
     */
    private fun getLogZipFile(context: Context): File {
        val logDir = LogHandler.getLogDir(context)
        return File(logDir, buildLogFileName())
    }

    /**
     * A missing file is only logged and is not treated as an error.
     */
    private fun deleteFile(file: File) {
        ReaderLogger.debug("LogUploadManager", "deleteFile: ${file.name}")
        if (file.exists()) {
            ReaderLogger.debug("LogUploadManager", "delete result: ${file.delete()}")
        }
    }

    private fun buildLogFileName(): String {
        return "android_readin_logs_${System.currentTimeMillis()}.zip"
    }

    /**
     * Sorts matching archives by lastModified and uploads only the first. For example, with
     * archives modified at 300, 200 and 100, the one at 300 is kept and the other two are deleted
     * before the upload. Exceptions are logged and swallowed, and the running flag is reset on
     * every path.
     */
    private suspend fun performSingleUpload(context: Context) {
        if (uploadRunning) {
            ReaderLogger.debug("LogUploadManager", "Upload process is already running, skip trigger.")
            return
        }

        uploadRunning = true
        try {
            val logDir = LogHandler.getLogDir(context)
            // Pending log archives, newest first
            val zipFiles = logDir.listFiles { file ->
                file.isFile && file.name.startsWith("android_readin_logs_") && file.name.endsWith(".zip")
            }?.sortedWith(Comparator { file1, file2 -> file2.lastModified().compareTo(file1.lastModified()) })

            if (zipFiles.isNullOrEmpty()) {
                ReaderLogger.debug("LogUploadManager", "No pending log zip file found.")
                return
            }

            // Index 0 exists because the null or empty case returned above.
            val newestZipFile = zipFiles[0]
            if (zipFiles.size > 1) {
                ReaderLogger.warn(
                    "LogUploadManager",
                    "Found ${zipFiles.size} zip files. Keeping the newest: ${newestZipFile.name}"
                )
                zipFiles.drop(1).forEach { file ->
                    ReaderLogger.debug("LogUploadManager", "Deleting old log zip: ${file.name}")
                    deleteFile(file)
                }
            }

            val file = newestZipFile
            // A vanished or zero-length archive is deleted without an upload attempt.
            if (!file.exists() || file.length() <= 0L) {
                ReaderLogger.warn("LogUploadManager", "Latest file is empty or missing, deleting it.")
                deleteFile(file)
                return
            }

            ReaderLogger.info(
                "LogUploadManager",
                "Starting upload for the latest file: ${file.name}, length: ${file.length()}",
            )
            val success = uploadSingleFile(file)

            if (success) {
                ReaderLogger.info("LogUploadManager", "Upload success, deleting: ${file.name}")
                deleteFile(file)
            } else {
                ReaderLogger.error("LogUploadManager", "Upload failed for ${file.name}, file kept for next retry.")
            }

        } catch (e: Exception) {
            ReaderLogger.error("LogUploadManager", "Error in performSingleUpload: ${e.message}")
        } finally {
            uploadRunning = false
        }
    }

    /**
     * Launches in the injected scope, so callers return at once and the pass lives as long as that
     * scope.
     */
    private fun triggerUploadProcess(context: Context) {
        applicationScope.launch(Dispatchers.IO) {
            performSingleUpload(context)
        }
    }

    /**
     * Builds upload params with a 1048576-byte chunk size and collects the facade's event flow
     * until it completes. The result is the last Success or Failed event seen, so a Failed after a
     * Success gives false. Other events leave the result unchanged, a flow with neither event
     * gives false, and any exception gives false.
     */
    private suspend fun uploadSingleFile(file: File): Boolean {
        return try {
            val filePath = file.absolutePath
            val md5 = with(FileChecksum) { file.fileMd5() } ?: ""
            val fileSize = file.length()
            val contentType = URLConnection.guessContentTypeFromName(file.name)
            val uploadParams = UploadFileParams.create(
                taskId = "log_${file.name}",
                fileName = "log_${file.name}",
                localFilePath = filePath,
                extension = "zip",
                fileSize = fileSize,
                md5 = md5,
                chunkSize = 1048576L,
                bizType = "log"
            )
            // create returns null for parameters it rejects, and the log records the size and
            // chunk size.
            if (uploadParams == null) {
                ReaderLogger.error(
                    "LogUploadManager",
                    "uploadSingleFile: invalid file upload params, fileSize=$fileSize, chunkSize=1048576"
                )
                return false
            }
            var isSuccess = false
            // collect suspends this coroutine until the upload flow finishes.
            fileUploadBus.observeUpload(uploadParams)
                .collect { event ->
                    when (event) {
                        is UploadResult.Success -> isSuccess = true
                        is UploadResult.Failed -> isSuccess = false
                        else -> {}
                    }
                }

            isSuccess
        } catch (e: Exception) {
            ReaderLogger.error("LogUploadManager", "uploadSingleFile Error: ${e.message}")
            false
        }
    }

    fun checkAndResumeUpload(context: Context) {
        ReaderLogger.info("LogUploadManager", "checkAndResumeUpload")
        // Only the application context is passed on, so the launched coroutine keeps no reference
        // to a shorter-lived context.
        triggerUploadProcess(context.applicationContext)
    }

    fun compressAndUpload(context: Context) {
        ReaderLogger.info("LogUploadManager", "compressAndUpload")
        val handler = compressor ?: return
        val appContext = context.applicationContext
        // The upload starts only from onSuccess, so after a failed export any older archive waits
        // for the next checkAndResumeUpload.
        handler.exportLogs("388de7489734", getLogZipFile(appContext).absolutePath,
            object : LogHandler.ZipCallback {
                override fun onSuccess(zipPath: String) {
                    ReaderLogger.info("LogUploadManager", "Logs compressed successfully: $zipPath. Triggering upload process...")
                    triggerUploadProcess(appContext)
                }

                override fun onError(errorMsg: String?) {
                    ReaderLogger.error("LogUploadManager", "Compress failed: $errorMsg")
                }
            })
    }

    /**
     * Replaces any earlier handler, and nothing here clears it.
     */
    fun setCompressor(handler: LogHandler) {
        this.compressor = handler
    }

    companion object

}
