package com.solviria.app.data.model.dto.request.aiconversation

/**
 * AI对话请求体
 */
data class AiConversationRequest(
    val sessionId: String,
    val sequenceId: String,
    val title: String,
    val author: String,
    val reference: String?,
    val question: String,
    val history: List<History>? = null,

    val md5: String?
)
