/*
 * Converts upload response DTOs into the app's upload models; the init mapper normalises the index
 * and raw status, while the commit mapper copies the file URL and ID unchanged.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.core.handler.upload.model.ChunkUploadStatus
import app.upload.model.UploadCommitResponse
import app.upload.model.UploadInitResponse
import com.solviria.mid.commonbiz.upload.data.model.dto.response.UploadCommitResponseDTO
import com.solviria.mid.commonbiz.upload.data.model.dto.response.UploadInitResponseDTO

fun UploadInitResponseDTO.toUploadInitResponse(): UploadInitResponse {
    return UploadInitResponse(
        uploadId = uploadId,
        currentIndex = this.currentIndex ?: -1,
        chunkUploadStatus = ChunkUploadStatus.fromStatus(uploadStatus),
    )
}

fun UploadCommitResponseDTO.toUploadCommitResponse(): UploadCommitResponse {
    return UploadCommitResponse(
        fileUrl = this.fileUrl,
        fileId = this.fileId
    )
}
