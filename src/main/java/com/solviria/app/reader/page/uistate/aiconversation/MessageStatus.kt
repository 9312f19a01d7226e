package com.solviria.app.reader.page.uistate.aiconversation

/**
 * 消息状态枚举
 */
enum class MessageStatus {
    /**
     * 消息正在发送
     */
    SENDING,

    /**
     * 消息已发送（等待AI响应）
     */
    SENT,

    /**
     * 消息发送失败
     */
    FAILED,

    /**
     * AI正在生成响应
     */
    RECEIVING,

    /**
     * AI响应处理错误
     */
    ERROR,
}
