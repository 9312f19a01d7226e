package converter

import androidx.room.TypeConverter
import com.solviria.data.model.conversation.ConversationMessageType

/** Stores ConversationMessageType in the conversations.message_type column by its constant name. */
class MessageTypeConverter {
    @TypeConverter
    fun fromMessageType(messageType: ConversationMessageType): String = messageType.name

    @TypeConverter
    fun toMessageType(value: String): ConversationMessageType = ConversationMessageType.valueOf(value)
}
