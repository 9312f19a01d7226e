package com.solviria.app.data.repository.conversion

import com.solviria.app.data.model.domain.conversation.Conversation

class MessageTypeConverter {
    fun fromMessageType(messageType: Conversation.MessageType): String {
        return messageType.name
    }

    /**
     * valueOf throws IllegalArgumentException for any string that is not an exact constant name.
     */
    fun toMessageType(value: String): Conversation.MessageType {
        return Conversation.MessageType.valueOf(value)
    }
}
