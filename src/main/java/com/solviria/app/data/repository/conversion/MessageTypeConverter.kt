/*
 * Stores ConversationMessageType as its enum constant name and reads it back by that exact name.
 */
package com.solviria.app.data.repository.conversion

import com.solviria.data.model.conversation.ConversationMessageType

class MessageTypeConverter {
    fun fromMessageType(messageType: ConversationMessageType): String {
        return messageType.name
    }

    /**
     * valueOf throws on any unknown or differently cased name.
     */
    fun toMessageType(value: String): ConversationMessageType {
        return ConversationMessageType.valueOf(value)
    }
}
