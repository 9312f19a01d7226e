/*
 * Declares the three-step remote contract for a chunked file upload. Init returns the server's
 * upload setup, fileUpload sends the chunks and reports progress, and commit finishes the upload.
 */
package com.solviria.mid.commonbiz.upload.data.datasource.remote.file

import com.solviria.app.core.handler.upload.UploadFileParams
import com.solviria.app.core.model.Result
import com.solviria.mid.commonbiz.upload.data.model.dto.response.UploadCommitResponseDTO
import com.solviria.mid.commonbiz.upload.data.model.dto.response.UploadInitResponseDTO
import app.upload.model.UploadInitResponse

interface FileUploadRemoteSource {
    suspend fun fileUploadInit(params: UploadFileParams): Result<UploadInitResponseDTO>
    /**
     * progressCallback receives the one-based chunk number, the total chunk count, the overall
     * percentage and the file size; CommonFileRemoteSource returns Unit on success.
     */
    suspend fun fileUpload(
        params: UploadFileParams,
        uploadInitResponse: UploadInitResponse,
        progressCallback: (currentIndex: Int, chunkCount: Int, percent: Int, fileSize: Long) -> Unit
    ): Result<Any>

    suspend fun fileUploadCommit(
        params: UploadFileParams,
        uploadInitResponse: UploadInitResponse,
    ): Result<UploadCommitResponseDTO>
}
