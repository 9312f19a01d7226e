package app.model

/**
 * 阅读器 AI 会话。
 *
 * @property sessionId 会话唯一标识
 * @property bookId 书籍 ID
 * @property sessionName 会话名称
 * @property createTime 创建时间戳
 */
data class ReaderAiConversationSession(
    val sessionId: String,
    val bookId: String,
    val sessionName: String,
    val createTime: Long = System.currentTimeMillis(),
)
