/*
 * Converts upload response DTOs into module models: the commit response keeps its file URL and id,
 * and the init response gets its raw status turned into a ChunkUploadStatus.
 */
package app.upload.mapper

import app.upload.model.UploadCommitResponse
import app.upload.model.UploadInitResponse
import com.solviria.app.core.handler.upload.model.ChunkUploadStatus
import com.solviria.mid.commonbiz.upload.data.model.dto.response.UploadCommitResponseDTO
import com.solviria.mid.commonbiz.upload.data.model.dto.response.UploadInitResponseDTO

// Mappers from biz dto to module model
fun UploadCommitResponseDTO.toUploadFileInfo() = UploadCommitResponse(
    fileUrl = fileUrl,
    fileId = fileId,
)

fun UploadInitResponseDTO.toChunkUploadInfo() = UploadInitResponse(
    uploadId = uploadId,
    currentIndex = currentIndex ?: -1,
    chunkUploadStatus = ChunkUploadStatus.fromStatus(uploadStatus),
)
