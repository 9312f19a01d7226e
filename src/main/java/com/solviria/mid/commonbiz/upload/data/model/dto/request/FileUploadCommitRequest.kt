package com.solviria.mid.commonbiz.upload.data.model.dto.request

/**
 * 分片上传：合并分片请求体。
 */
data class FileUploadCommitRequest(
    /** 全文件哈希，用于完整性校验。 */
    val finalHash: String
)
