/*
 * Turns a local PDF or TXT book into an EPUB saved next to it, using a conversion backend and the
 * shared downloader. A caller can start a server job with convertToEpub, query it with
 * getConversionStatus or getSeatStatus, and then pass the returned URL to downloadEpub. toEpubUri
 * and resolveParentDir derive the target file name and folder from the original content Uri. Every
 * network method turns response code 0 into Success, and turns any other code, a missing payload
 * or a thrown exception into Result.Error. All network calls share one lazily built API service.
 */
package com.solviria.app.reader.data.datasource.remote.convert

import android.content.Context
import android.net.Uri
import app.network2.ApiClient
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.handler.download.IDownloader
import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.network.api.ConversionStatus
import download.DownloaderProvider
import app.network.api.EpubConversionApi
import app.network.api.SeatStatusResp
import app.network.api.EpubConversionRequest
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import app.log.ReaderLogger

/**
 * EPUB 转换数据源
 *
 * 负责与后端通信，处理 EPUB 转换、下载和状态查询
 */
class EpubConvertDataSource(private val retrofitClient: ApiClient) {

    /**
     * 解析原书文件对应的落盘目录（与 [com.solviria.app.core.handler.download.IDownloader.DownloadParams.downloadDir] 一致）。
     */
    private fun resolveParentDir(context: Context, contentUri: Uri): File? {
        // Takes the path text after "/files_path/" and resolves it under the app's internal files
        // directory. For example, "/files_path/books/a.pdf" gives filesDir/books. substringAfter
        // returns the whole path when the marker is absent, so null comes back only when the Uri
        // has no path.
        val appInternal = context.filesDir
        val relativeFromRoot = contentUri.path?.substringAfter("/files_path/")
            ?: return null
        return File(appInternal, relativeFromRoot).parentFile
    }

    /**
     * 延迟初始化 API Service
     */
    private val apiService: EpubConversionApi by lazy {
        // Built on first access through the injected client, then reused by every request;
        // Kotlin's default lazy is synchronized.
        createApiService()
    }

    /**
     * 创建 API Service
     */
    private fun createApiService(): EpubConversionApi = retrofitClient.createService(EpubConversionApi::class.java)

    /**
     * 校验本地 EPUB 文件是否存在且可读。
     */
    fun checkEpubFileExists(context: Context, uri: Uri): Boolean {
        return try {
            // Probes the EPUB counterpart, not the given Uri; use closes the stream, and a null
            // stream counts as missing. A non-PDF/TXT Uri makes toEpubUri throw, and the generic
            // catch turns that into false.
            context.contentResolver.openInputStream(toEpubUri(uri))?.use { true } ?: false
        } catch (e: SecurityException) {
            ReaderLogger.error(TAG, "checkEpubFileExists permission denied: ${e.message}")
            false
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "checkEpubFileExists error: ${e.message}")
            false
        }
    }

    /**
     * 触发后端 EPUB 转换任务
     *
     * @param bookId 书籍 ID
     * @return Result Success 返回空字符串，Error 返回异常
     */
    suspend fun convertToEpub(bookId: String): Result<Any> {
        return try {
            val api = apiService
            val response = api.startToEpub(EpubConversionRequest(bookId))

            // Only code 0 means the job was accepted; the response payload is dropped and an empty
            // string stands for success.
            if (response.code == 0) {
                Result.Success("")
            } else {
                Result.Error(Exception(response.message))
            }
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "convertToEpub error: ${e.message}")
            Result.Error(e)
        }
    }

    /**
     * 下载转换后的 EPUB 文件
     *
     * @param bookId 书籍 ID
     * @param originalUri 原始本地文件 ContentUri
     * @param fileUrl 下载链接
     * @param onProgress 下载进度回调
     * @return Result<Uri> Success 返回新 EPUB 文件的 Uri，Error 返回异常
     */
    suspend fun downloadEpub(
        bookId: String,
        originalUri: Uri,
        fileUrl: String,
        onProgress: ((Int) -> Unit)?,
    ): Result<Uri> {
        return try {
            // This early return sits inside the try, so a blank URL yields an Error without
            // starting the downloader.
            if (fileUrl.isBlank()) {
                return Result.Error(IllegalArgumentException("Download URL is empty"))
            }
            // 解析下载路径
            val downloadFileName = toEpubUri(originalUri).lastPathSegment ?: "$bookId.epub"
            val parentDir = resolveParentDir(BaseApp.getInstance(), originalUri)
                ?: return Result.Error(Throwable("download params error"))

            // The book ID keys the download, and range download lets a partial file resume instead
            // of restarting.
            val downloadParams = IDownloader.DownloadParams(
                uniqueId = bookId,
                fileUrl = fileUrl,
                downloadDir = parentDir,
                downloadFileName = downloadFileName,
                useRangeDownload = true,
                tag = DOWNLOAD_CONVERTED_BOOK,
                priority = IDownloader.DownloadPriority.HIGH
            )

            // Starting at -10 makes the first event at 0% pass the logging check (0 >= 0).
            // Percents 0, 3, 10, 15, 20 are logged at 0, 10 and 20.
            var lastLoggedProgress = -10
            // Starts at -1 so 0% reaches the callback; after that only strictly higher percents
            // are forwarded, which drops repeats and regressions.
            var lastReportedProgress = -1

            // first collects events until a Completed or Failed arrives, then stops the flow;
            // Cancelled and Idle do not end the wait. If the flow ends without either, first
            // throws NoSuchElementException, which the catch below returns as Error.
            val downloadState =  DownloaderProvider.get()
                .download(downloadParams)
                .onEach {
                    when (it) {
                        IDownloader.DownloadEvent.Cancelled -> {
                            ReaderLogger.debug(TAG, "downloadEpub: Cancelled bookId=$bookId, fileUrl=$fileUrl")
                        }
                        is IDownloader.DownloadEvent.Completed -> {
                            ReaderLogger.debug(TAG, "downloadEpub: Completed bookId=$bookId, fileUrl=$fileUrl")
                        }
                        is IDownloader.DownloadEvent.Failed -> {
                            ReaderLogger.debug(TAG, "downloadEpub: Failed bookId=$bookId, fileUrl=$fileUrl")
                        }
                        IDownloader.DownloadEvent.Idle -> {
                            ReaderLogger.debug(TAG, "downloadEpub: Waiting")
                        }
                        is IDownloader.DownloadEvent.Progress -> { // 上报进度，并每隔 10% 记录一次日志
                            val percent = (it.percent)
                            if (percent > lastReportedProgress) {
                                lastReportedProgress = percent
                                onProgress?.invoke(percent)
                            }
                            if (percent >= lastLoggedProgress + 10 || percent >= 100) {
                                lastLoggedProgress = percent
                                ReaderLogger.debug(TAG, "downloadEpub: Progress bookId=$bookId, fileUrl=$fileUrl, progress=$percent")
                            }
                        }
                    }
                }
                .first { state ->
                    when (state) {
                        is IDownloader.DownloadEvent.Completed -> true
                        is IDownloader.DownloadEvent.Failed -> true
                        else -> false
                    }
                }

            // Success carries the derived EPUB Uri, the same one checkEpubFileExists opens.
            if (downloadState is IDownloader.DownloadEvent.Completed) {
                Result.Success(toEpubUri(originalUri))
            } else {
                Result.Error(Exception("Download finished: downloadState=$downloadState"))
            }
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "downloadEpub error: ${e.message}")
            Result.Error(e)
        }
    }

    /**
     * 查询转换后的状态
     *
     * @param bookId 书籍 ID
     * @return Result<ConversionStatus> Success 返回转换状态，Error 返回异常
     */
    suspend fun getConversionStatus(bookId: String): Result<ConversionStatus> {
        return try {
            val api = apiService
            val response = api.getToEpubResult(bookId)

            if (response.code == 0) {
                // A success code with no data is thrown here, logged by the catch and returned as
                // Error.
                val status = response.data ?: throw Exception("Empty conversion status")
                Result.Success(status)
            } else {
                Result.Error(Exception(response.message))
            }
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "getConversionStatus error: ${e.message}")
            Result.Error(e)
        }
    }

    fun toEpubUri(uri: Uri): Uri {
        val filePath = uri.path ?: throw IllegalArgumentException("Invalid Uri")
        if (filePath.endsWith(PDF)) {
            // Only the suffix is swapped, so "/a.pdf.dir/b.pdf" becomes "/a.pdf.dir/b.epub"; the
            // EPUB then lands beside the source under the same
            // base name.
            val convertPath = filePath.removeSuffix(PDF) + EPUB
            return Uri.Builder().scheme(uri.scheme).encodedAuthority(uri.encodedAuthority).path(convertPath).build()
        }
        if (filePath.endsWith(TXT)) {
            val convertPath = filePath.removeSuffix(TXT) + EPUB
            return Uri.Builder().scheme(uri.scheme).encodedAuthority(uri.encodedAuthority).path(convertPath).build()
        }
        throw IllegalArgumentException("Invalid Uri=$uri")
    }

    /**
     * Same result contract as getConversionStatus, applied to the seat status endpoint.
     */
    suspend fun getSeatStatus(): Result<SeatStatusResp> {
        return try {
            val api = apiService
            val response = api.getToEpubStatus()

            if (response.code == 0) {
                val status = response.data ?: throw Exception("Empty SlotStatus")
                Result.Success(status)
            } else {
                Result.Error(Exception(response.message))
            }
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "getSeatStatus error: ${e.message}")
            Result.Error(e)
        }
    }

    /**
     * The suffixes drive both toEpubUri and the file name chosen by downloadEpub, and the tag
     * groups converted-book downloads in the downloader.
     */
    companion object {
        private const val TAG = "EpubConvertDataSource"
        private const val EPUB = ".epub"
        private const val TXT = ".txt"
        private const val PDF = ".pdf"
        private const val DOWNLOAD_CONVERTED_BOOK = "converted_book"
    }
}
