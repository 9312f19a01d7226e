/*
 * Holds one conversation message for a book: its content and type, optional session and sequence
 * ids, a reference, and its RAG and vote state.
 */
package com.solviria.app.data.model.domain.conversation

import com.solviria.data.model.conversation.ConversationMessageType
import com.solviria.data.model.conversation.ConversationVoteStatus
import com.solviria.data.model.conversation.RagStateType

/**
 * When omitted, id defaults to 0L, createdAt to the current time and ragState to OFF.
 */
data class Conversation(
    val id: Long = 0L,
    val bookId: String,
    val sessionId: String? = null,
    val sequenceId: String? = null,
    val content: String,
    val messageType: ConversationMessageType,
    val createdAt: Long = System.currentTimeMillis(),
    val reference: String? = null,
    val ragState: RagStateType = RagStateType.OFF,
    val voteStatus: ConversationVoteStatus
)
