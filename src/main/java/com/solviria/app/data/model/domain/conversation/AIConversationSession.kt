package com.solviria.app.data.model.domain.conversation

/**
 * AI会话
 */
data class AIConversationSession(
    val sessionId: String,
    val bookId: String,
    val sessionName: String,
    val createTime: Long = System.currentTimeMillis()
)
