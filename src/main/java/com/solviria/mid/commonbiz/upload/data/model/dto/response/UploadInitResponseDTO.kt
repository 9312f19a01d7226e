package com.solviria.mid.commonbiz.upload.data.model.dto.response

/**
 * 分片上传：初始化上传的响应体。
 */
data class UploadInitResponseDTO(
    val uploadId: String,
    /**
     * 下一个需要上传的分片索引；未返回时为 null。
     */
    val currentIndex: Int? = null,
    val uploadStatus: Int
)
