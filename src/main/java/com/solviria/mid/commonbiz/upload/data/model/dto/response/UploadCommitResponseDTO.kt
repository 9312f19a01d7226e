package com.solviria.mid.commonbiz.upload.data.model.dto.response

/**
 * 分片上传：合并分片的响应体。
 */
data class UploadCommitResponseDTO(
    /** 服务端返回的最终文件访问地址，可为空。 */
    val fileUrl: String?,
    val fileId: String
)
