package com.solviria.app.data.model.mapper

import com.solviria.app.data.model.domain.book.ChunkUploadStatus
import com.solviria.app.data.model.domain.book.UploadCommitResponse
import com.solviria.app.data.model.domain.book.UploadInitResponse
import com.solviria.app.data.model.dto.response.UploadCommitResponseDTO
import com.solviria.app.data.model.dto.response.UploadInitResponseDTO

/**
 * Maps the server's init reply into the domain model, turning the raw status through
 * ChunkUploadStatus.fromStatus.
 */
fun UploadInitResponseDTO.toUploadInitResponse(): UploadInitResponse {
    return UploadInitResponse(
        uploadId = uploadId,
        currentIndex = this.currentIndex ?: -1,
        uploadStatus = ChunkUploadStatus.fromStatus(uploadStatus),
    )
}

fun UploadCommitResponseDTO.toUploadCommitResponse(): UploadCommitResponse {
    return UploadCommitResponse(
        fileUrl = this.fileUrl,
        fileId = this.fileId
    )
}
