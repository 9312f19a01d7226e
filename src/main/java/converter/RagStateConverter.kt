package converter

import androidx.room.TypeConverter
import com.solviria.data.model.conversation.RagStateType

/** Stores RagStateType in conversations.rag_state by name; the column's migration default is 'OFF'. */
class RagStateConverter {
    @TypeConverter
    fun fromRagState(ragState: RagStateType): String = ragState.name

    @TypeConverter
    fun toRagState(value: String): RagStateType = RagStateType.entries.firstOrNull { it.name == value } ?: RagStateType.OFF
}
