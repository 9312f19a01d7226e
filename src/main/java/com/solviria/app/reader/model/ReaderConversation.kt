/*
 * Holds one chat message about a book, with optional session and sequence ids, RAG progress, a
 * streaming-complete flag and a vote state. Defaults describe a finished, unvoted message stamped
 * at creation time.
 */
package com.solviria.app.reader.model

import rag.RagProgress

data class ReaderConversation(
    val id: Long = 0,
    val bookId: String,
    val sessionId: String? = null,
    val sequenceId: String? = null,
    val content: String,
    val messageType: MessageType,
    val createdAt: Long = System.currentTimeMillis(),
    val reference: String? = null,      // RAG 检索的参考内容
    val ragState: RagProgress = RagProgress.Completed,
    val isComplete: Boolean = true,     // false 表示流式传输中
    val voteStatus: VoteStatus = VoteStatus.NONE  // 点赞/点踩状态
) {
    enum class MessageType {
        SEND,       // 发送的消息
        RECEIVE,    // 接收的消息
        SYSTEM_ERROR,   // 系统错误
        RAG_ACTIVATING, // RAG 激活中
        RAG_ERROR       // RAG 错误
    }
    
    /**
     * 点赞状态
     */
    enum class VoteStatus(val value: Int) {
        /**
         * Each status maps to a distinct integer, and LIKE and DISLIKE differ only in sign.
         */
        NONE(0),        // 无状态
        LIKE(1),        // 点赞
        DISLIKE(-1)     // 点踩
    }
}
