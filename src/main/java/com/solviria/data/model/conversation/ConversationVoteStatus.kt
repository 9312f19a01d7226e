/*
 * Message feedback is kept as an integer, with dislike stored as negative one.
 */
package com.solviria.data.model.conversation

/**
 * 对话消息反馈状态。
 */
enum class ConversationVoteStatus(val value: Int) {
    NONE(0),
    LIKE(1),
    DISLIKE(-1);

    companion object {
        fun fromValue(value: Int): ConversationVoteStatus {
            // Example: fromValue(-1) gives DISLIKE, while fromValue(5) gives NONE.
            return ConversationVoteStatus.entries.firstOrNull { it.value == value } ?: NONE
        }
    }
}
