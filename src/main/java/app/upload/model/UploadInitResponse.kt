package app.upload.model

import com.solviria.app.core.handler.upload.model.ChunkUploadStatus

/**
 * 上传初始化响应
 */
data class UploadInitResponse(
    val uploadId: String = "",
    val currentIndex: Int = -1,
    val chunkUploadStatus: ChunkUploadStatus = ChunkUploadStatus.INITIALIZED
)
