package com.solviria.data.model.conversation

/**
 * 对话消息的业务语义类型。
 *
 * 用于区分发送、接收、系统错误和 RAG 状态。
 */
enum class ConversationMessageType {
    /**
     * Stored or compared by name, so renaming an entry changes what existing values map to.
     */
    SEND,
    RECEIVE,
    SYSTEM_ERROR,
    RAG_ACTIVATING,
    RAG_ERROR
}
