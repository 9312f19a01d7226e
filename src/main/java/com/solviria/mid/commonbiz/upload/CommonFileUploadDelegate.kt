package com.solviria.mid.commonbiz.upload

import app.upload.mapper.toChunkUploadInfo
import app.upload.mapper.toUploadFileInfo
import app.upload.model.UploadCommitResponse
import app.upload.model.UploadInitResponse
import com.solviria.app.core.handler.upload.UploadFileParams
import com.solviria.app.core.handler.upload.UploadHandler
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.map
import com.solviria.mid.commonbiz.upload.data.datasource.remote.file.CommonFileRemoteSource

/**
 * 通用文件上传代理（统一处理内部类型映射）。
 *
 * Common file upload delegate.
 * Keeps internal DTO mapping inside the mid layer.
 */
class CommonFileUploadDelegate(
    private val remoteSource: CommonFileRemoteSource
) : UploadHandler {

    /**
     * 初始化上传并映射到公开模型。
     *
     * Initialize upload and map to exported model.
     */
    override suspend fun initUpload(params: UploadFileParams): Result<UploadInitResponse> {
        // Only a successful init result is mapped; a failure passes through unchanged, so the
        // mapper never sees an error.
        return remoteSource.fileUploadInit(params).map { response ->
            response.toChunkUploadInfo()
        }
    }

    /**
     * 上传分片（复用数据源实现）。
     *
     * Upload chunks by delegating to remote source.
     */
    override suspend fun uploadChunks(
        params: UploadFileParams,
        initResponse: UploadInitResponse,
        onProgress: (uploadedChunks: Int, totalChunks: Int, currentChunkIndex: Int, currentChunkSize: Long) -> Unit
    ): Result<Any> {
        // Chunks go straight to the remote source with no mapping; progress reports uploaded and
        // total chunk counts plus the current chunk's index and size.
        return remoteSource.fileUpload(params, initResponse, onProgress)
    }

    /**
     * 提交合并并映射到公开模型。
     *
     * Commit merge and map to exported model.
     */
    override suspend fun completeUpload(
        params: UploadFileParams,
        initResponse: UploadInitResponse
    ): Result<UploadCommitResponse> {
        // The commit is mapped to the exported model only on success; the same params and init
        // response used for the chunks must be passed here.
        return remoteSource.fileUploadCommit(params, initResponse).map { response ->
            response.toUploadFileInfo()
        }
    }
}
