/*
 * Declares the contract for a conversation store. Reads and the vote return Result wrappers, so a
 * caller must check for success. Inserts, content and vote updates, and book id replacement return
 * no value.
 */
package com.solviria.app.data.repository.conversion

import ai.chunk.StreamChunk
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.conversation.AIConversationSession
import com.solviria.app.data.model.domain.conversation.Conversation
import com.solviria.data.model.conversation.ConversationMessageType
import com.solviria.data.model.conversation.ConversationVoteStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * AI conversations about a book: the local history (paged, by book or by session), the sessions,
 * sending a question to the AI service (answers stream in through the two flows) and votes.
 */
interface IConversationRepository {
    val conversationResponseFlow: Flow<String>
    /**
     * As a StateFlow, it always holds a current chunk, so a new collector gets the latest one at
     * once.
     */
    val conversationStateFlow: StateFlow<StreamChunk>
    suspend fun getConversationCountByBookId(bookId: String): Result<Int>
    suspend fun getConversationsByBookId(bookId: String, page: Int, pageSize: Int): Result<List<Conversation>>
    suspend fun getConversationsBySessionId(sessionId: String, page: Int, pageSize: Int): Result<List<Conversation>>
    /**
     * Overload without page and pageSize arguments.
     */
    suspend fun getConversationsBySessionId(sessionId: String): Result<List<Conversation>>
    /**
     * The Result carries a nullable session, so a Success can still hold null.
     */
    suspend fun getLatestSessionByBookId(bookId: String): Result<AIConversationSession?>
    suspend fun insertOne(conversation: Conversation)
    suspend fun insertSession(session: AIConversationSession)
    suspend fun replaceBookIds(oldBookId: String, newBookId: String)
    /**
     * The reference and history arguments are nullable and may be null.
     */
    suspend fun sendAiConversation(question: String, sessionId: String, sequenceId: String, title: String, author: String, reference: String?, history: List<Map<String, String>>?, md5: String)
    /**
     * Takes the vote as a plain Int, while updateConversationVoteStatus takes a
     * ConversationVoteStatus.
     */
    suspend fun toggleVote(conversation: Conversation, voteStatus: Int): Result<Any>
    suspend fun updateConversationContent(messageId: Long, content: String, messageType: ConversationMessageType)
    suspend fun updateConversationVoteStatus(messageId: Long, voteStatus: ConversationVoteStatus)
}
