package com.solviria.app.data.repository.conversion.enums

/**
 * Event names of the AI conversation stream (server-sent events of /api/reading/chats): a piece
 * of the answer, the end of the answer, or an error. Any other name is UNKNOWN and ignored.
 */
enum class ConversationSseEventType(val value: String) {
    AI_ANSWER_CHUNK("ai_answer_chunk"),
    END("end"),
    ERROR("error"),
    UNKNOWN("");

    companion object {
        fun fromValue(value: String?): ConversationSseEventType =
            entries.firstOrNull { it != UNKNOWN && it.value.equals(value, ignoreCase = true) } ?: UNKNOWN
    }
}
