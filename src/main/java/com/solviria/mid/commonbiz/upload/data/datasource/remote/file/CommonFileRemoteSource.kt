/*
 * Uploads a local file to the server in three steps through a FileService that is created the
 * first time it is used. First an init call registers the file's name, size, hash and chunk
 * layout. Then a chunk loop sends the file's byte ranges as multipart requests, one at a time.
 * Last, a commit call sends the hash of the whole file. The upload id and resume index carried by
 * an UploadInitResponse link the chunk loop and the commit, so the calls must run in the order
 * init, upload, commit. Server error codes and exceptions come back as Result values; only the
 * chunk loop rethrows coroutine cancellation.
 */
package com.solviria.mid.commonbiz.upload.data.datasource.remote.file

import com.solviria.app.core.handler.upload.UploadFileParams
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.ContentTypes
import com.solviria.mid.commonbiz.upload.data.model.dto.request.FileUploadCommitRequest
import com.solviria.mid.commonbiz.upload.data.model.dto.request.FileUploadInitRequest
import com.solviria.mid.commonbiz.upload.data.model.dto.response.UploadCommitResponseDTO
import com.solviria.mid.commonbiz.upload.data.model.dto.response.UploadInitResponseDTO
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import app.network2.ServiceProvider
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import uploadapi.FileService
import app.upload.model.UploadInitResponse
import app.upload2.ChunkedFileRequestBody
import app.upload2.ResponseParser

/**
 * 常规图书文件上传
 */
class CommonFileRemoteSource(private val retrofitClient: ServiceProvider) : FileUploadRemoteSource {
    /**
     * The proxy is built on first access, so no service is created until one of the upload steps
     * runs.
     */
    private val fileService: FileService by lazy {
        retrofitClient.createService(FileService::class.java)
    }

    override suspend fun fileUploadInit(params: UploadFileParams): Result<UploadInitResponseDTO> =
        withContext(Dispatchers.IO) {
            try {
                ReaderLogger.debug("BookFileRemoteSource", "fileUploadInit: params=$params")
                // The local MD5 travels as fileHash, and the chunk layout sent here must match the
                // one fileUpload later uses to cut the file.
                val request = FileUploadInitRequest(
                    fileName = params.fileName,
                    ext = params.extension,
                    fileSize = params.fileSize,
                    fileHash = params.md5,
                    chunkSize = params.chunkSize,
                    totalChunks = params.chunkCount,
                    bizType = params.bizType,
                )
                val response = fileService.initUpload(request)
                // Only code 0 counts as success; any other code becomes Failed with the server's
                // message, and any thrown error becomes Error.
                if (response.code == 0) {
                    val data = ResponseParser.parseData(response)
                    if (data == null) {
                        // A missing payload becomes an empty list for collection result types
                        if (Collection::class.java.isAssignableFrom(UploadInitResponseDTO::class.java)) {
                            return@withContext Result.Success(emptyList<Any>() as UploadInitResponseDTO)
                        }
                        // A success code with no payload and a non-collection result type gives
                        // EmptyData rather than Success.
                        return@withContext Result.EmptyData()
                    }
                    return@withContext Result.Success(data)
                }
                Result.Failed(response.code, response.message)
            } catch (e: Throwable) {
                ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
                Result.Error(e)
            }
        }

    override suspend fun fileUpload(
        params: UploadFileParams,
        uploadInitResponse: UploadInitResponse,
        progressCallback: (currentIndex: Int, chunkCount: Int, percent: Int, fileSize: Long) -> Unit
    ): Result<Any> {
        val fileSize = params.fileSize
        val chunkSize = params.chunkSize
        val chunkCount = params.chunkCount
        val fileName = params.fileName
        val file = File(params.localFilePath)
        val uploadId = uploadInitResponse.uploadId
        // The loop treats this value as the last chunk already on the server; for example, 1 skips
        // chunks 0 and 1 and resumes at chunk 2.
        val startIndex = uploadInitResponse.currentIndex
        try {
            // Skipped chunks each add a full chunkSize, so the progress percentage starts from
            // where the earlier attempt stopped instead of from zero.
            var uploadedBytes = 0L

            for (index in 0 until chunkCount) {
                if (index <= startIndex) {
                    // 跳过已上传的分块
                    uploadedBytes += chunkSize
                    continue
                }

                val offset = index * chunkSize
                // Only the last chunk can be shorter: with fileSize 10 MB and chunkSize 4 MB,
                // chunk 2 starts at 8 MB and carries 2 MB.
                val currentChunkSize = minOf(chunkSize, fileSize - offset)

                val requestBody = ChunkedFileRequestBody(
                    file = file,
                    start = offset,
                    chunkSize = currentChunkSize,
                    contentType = ContentTypes.MULTIPART_FORM_DATA.toMediaTypeOrNull()!!
                ) { bytesWritten, _ ->
                    uploadedBytes += bytesWritten
                    // The percentage covers the whole file, for example 5 MB of 10 MB gives 50,
                    // and index + 1 reports a one-based chunk number.
                    val percent = (uploadedBytes * 100.0F / fileSize).toInt()
                    progressCallback(index + 1, chunkCount, percent, fileSize)
                }

                val part = MultipartBody.Part.createFormData("chunk", fileName, requestBody)
                // Each chunk is awaited before the next one starts, so chunks reach the server
                // strictly in index order.
                val result = withContext(Dispatchers.IO) {
                    try {
                        val response = fileService.uploadChunk(uploadId, index, part)
                        if (response.code == 0) {
                            ResponseParser.parseData(response)
                            Result.Success(Unit)
                        } else {
                            Result.Failed(response.code, response.message)
                        }
                    } catch (e: Throwable) {
                        // Cancellation is rethrown so that cancelling the coroutine stops the loop
                        // instead of turning into an Error result.
                        if (e is CancellationException) throw e
                        ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
                        Result.Error(e)
                    }
                }
                if (result is Result.Success) {
                    // 成功继续下一个分块
                } else {
                    // The first failed or errored chunk ends the upload with its result, and no
                    // later chunk is sent.
                    return result
                }
            }
            return Result.Success(Unit) // 全部成功
        } catch (e: Exception) {
            // This catches errors raised outside the per-chunk call, such as while building the
            // request body, and cancellation again propagates.
            if (e is CancellationException) throw e
            return Result.Error(e)
        }
    }

    override suspend fun fileUploadCommit(
        params: UploadFileParams,
        uploadInitResponse: UploadInitResponse,
    ): Result<UploadCommitResponseDTO> = withContext(Dispatchers.IO) {
        try {
            val uploadId = uploadInitResponse.uploadId
            val md5 = params.md5
            // The commit sends only the whole-file MD5 from params as finalHash, together with the
            // upload id.
            val request = FileUploadCommitRequest(finalHash = md5)
            val response = fileService.commitUpload(uploadId, request)
            if (response.code == 0) {
                val data = ResponseParser.parseData(response)
                if (data == null) {
                    // A missing payload becomes an empty list for collection result types
                    if (Collection::class.java.isAssignableFrom(UploadCommitResponseDTO::class.java)) {
                        return@withContext Result.Success(emptyList<Any>() as UploadCommitResponseDTO)
                    }
                    return@withContext Result.EmptyData()
                }
                return@withContext Result.Success(data)
            }
            // The handling matches init: non-zero codes become Failed, and a null payload becomes
            // EmptyData unless the result type is a collection.
            Result.Failed(response.code, response.message)
        } catch (e: Throwable) {
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }

    companion object
}
