/*
 * Writes an error text over an existing conversation record, marks it SYSTEM_ERROR, and logs the
 * outcome; repository exceptions are caught and logged, not rethrown.
 */
package com.solviria.app.reader.usecase

import com.solviria.app.reader.model.ReaderConversation
import app.log.ReaderLogger

//错误消息持久化
internal suspend fun AiConversationUseCase.persistErrorMessage(errorMsg: String, messageId: Long) {
    try {
        val msg = errorMsg.toString()
        // A null repository skips the update silently, and the debug log below still runs.
        conversationRepository?.updateConversationContent(
            id = messageId,
            content = msg,
            messageType = ReaderConversation.MessageType.SYSTEM_ERROR
        )
        ReaderLogger.debug(
            "AiConversationUseCase",
            "handleError: Updated AI message content in database: $messageId, length: ${msg.length}"
        )
    } catch (e: Exception) {
        ReaderLogger.error("AiConversationUseCase", "handleError: Failed to update AI message content in database", e)
    }
}
