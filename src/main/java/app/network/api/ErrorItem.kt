package app.network.api

/**
 * 错误项模型
 */
data class ErrorItem(
    val code: String,
    val name: String
)
