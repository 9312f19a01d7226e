package app.network.api

/**
 * 错误收集请求模型
 */
data class ErrorCollectionRequest(
    val error: String,
    val errorDetail: String,
    val text: String,
    val relevantText: String,
    val audioModel: String,
    val bookId: String? = null
)
