package com.solviria.app.core.handler.upload

/**
 * 上传文件参数
 *
 * 描述一个待分片上传的文件的全部信息。
 * 包含文件本身信息（大小、MD5、路径）和分片配置。
 *
 * @property taskId 上传任务唯一标识
 * @property localFilePath 本地文件路径
 * @property fileName 文件名
 * @property extension 文件扩展名
 * @property fileSize 文件总大小（字节）
 * @property md5 文件 MD5
 * @property chunkSize 分片大小（字节）
 * @property chunkCount 分片总数
 * @property bizType 业务类型
 */
data class UploadFileParams(
    /** 上传任务唯一标识 */
    val taskId: String,
    /** 本地文件路径 */
    val localFilePath: String,
    /** 文件名 */
    val fileName: String,
    /** 文件扩展名 */
    val extension: String,
    /** 文件总大小（字节） */
    val fileSize: Long,
    /** 文件 MD5 */
    val md5: String,
    /** 分片大小（字节） */
    val chunkSize: Long,
    /** 分片总数 */
    val chunkCount: Int,
    /** 业务类型 */
    val bizType: String? = null,
) {
    /**
     * 工厂伴生对象，用于创建 [UploadFileParams] 实例
     */
    companion object Factory {
        fun create(
            taskId: String,
            localFilePath: String,
            fileName: String,
            extension: String,
            fileSize: Long,
            md5: String,
            chunkSize: Long,
            bizType: String? = null,
        ): UploadFileParams? {
            // Returns null instead of building params when calculateChunkCount rejects the sizes,
            // so chunkCount is never computed from a non-positive file or chunk size.
            return calculateChunkCount(fileSize, chunkSize)?.let {
                UploadFileParams(
                    taskId = taskId,
                    localFilePath = localFilePath,
                    fileName = fileName,
                    extension = extension,
                    fileSize = fileSize,
                    md5 = md5,
                    chunkSize = chunkSize,
                    chunkCount = it,
                    bizType = bizType,
                )
            }
        }

        /** 向上取整计算分片数；文件大小或分片大小非正时返回 null */
        fun calculateChunkCount(fileSize: Long, chunkSize: Long): Int? {
            // Zero or negative sizes return null, which also avoids dividing by zero.
            if (fileSize <= 0 || chunkSize <= 0) return null
            // Ceiling division, so a partial last chunk still counts, e.g. fileSize 10, chunkSize
            // 4 gives (10 + 3) / 4 = 3 chunks. The sum can overflow Long near Long.MAX_VALUE, and
            // toInt() truncates counts above Int.MAX_VALUE.
            return ((fileSize + chunkSize - 1) / chunkSize).toInt()
        }
    }
}
