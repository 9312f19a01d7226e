package com.solviria.mid.commonbiz.upload.data.model.dto.request

/**
 * 分片上传：初始化上传请求体。
 *
 * 说明：
 * - 声明文件要素（文件名、扩展名、大小、哈希、分片大小与总片数）。
 */
data class FileUploadInitRequest(
    /** 原始文件名。 */
    val fileName: String,
    /**
     * 文件扩展名。
     */
    val ext: String,
    /** 文件总大小（字节）。 */
    val fileSize: Long,
    /** 文件全量哈希。 */
    val fileHash: String,
    /** 分片大小（字节）。 */
    val chunkSize: Long,
    /** 总分片数。 */
    val totalChunks: Int,
    /**
     * 业务类型。
     */
    val bizType: String? = null,
)
