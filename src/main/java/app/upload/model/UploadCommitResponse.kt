package app.upload.model

/**
 * 上传完成响应
 */
data class UploadCommitResponse(
    val fileUrl: String? = "",
    val fileId: String = ""
)
