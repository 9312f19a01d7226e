/*
 * Declares storage for AI conversation messages and their sessions, keyed by book ID and session
 * ID. It covers full and paged reads, inserts, moving records to a new book ID, and updating one
 * message's content, type or vote. Conversations and sessions each have their own method to move a
 * book ID.
 */
package com.solviria.app.data.datasource.local.conversion.db

import com.solviria.data.db.entity.AiConversationSessionEntity
import com.solviria.data.db.entity.ConversationEntity
import com.solviria.data.model.conversation.ConversationMessageType
import com.solviria.data.model.conversation.ConversationVoteStatus

interface ConversationDataSource {
    suspend fun getConversationsByBookId(bookId: String): List<ConversationEntity>
    suspend fun insertConversation(conversation: ConversationEntity)
    /**
     * Returns one page of the book's conversations, sized by limit and positioned by offset.
     */
    suspend fun getConversationsByBookIdPaged(
        bookId: String,
        limit: Int,
        offset: Int
    ): List<ConversationEntity>
    /**
     * Moves conversations from oldBookId to newBookId. Sessions are moved separately through
     * reassignSessionsBookId.
     */
    suspend fun reassignConversationsBookId(oldBookId: String, newBookId: String)
    suspend fun getConversationsBySessionId(sessionId: String): List<ConversationEntity>
    suspend fun getLatestSessionByBookId(bookId: String): AiConversationSessionEntity?
    suspend fun insertSession(session: AiConversationSessionEntity)
    /**
     * The same paging as the book variant, but scoped to a single session.
     */
    suspend fun getConversationsBySessionIdPaged(
        sessionId: String,
        limit: Int,
        offset: Int
    ): List<ConversationEntity>
    suspend fun reassignSessionsBookId(oldBookId: String, newBookId: String)
    suspend fun updateConversationContent(
        messageId: Long,
        content: String,
        messageType: ConversationMessageType
    )
    /**
     * The vote status is nullable, so callers can pass null to record no vote.
     */
    suspend fun updateConversationVoteStatus(
        messageId: Long,
        voteStatus: ConversationVoteStatus?
    )
}
