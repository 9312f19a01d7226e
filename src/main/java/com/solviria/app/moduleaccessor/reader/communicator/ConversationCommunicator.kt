/*
 * Adapts the app's conversation repository and SSE client to the reader's
 * ReaderConversationRepository interface. Reader models are turned into app models with the
 * mapping extensions and passed to conversationRepository, and Result payloads are mapped back
 * into reader models. The streaming flows are not copied: the state and response flows are the
 * repository's own, and connection state comes straight from the SSE client. Clearing only cancels
 * the SSE client and never calls the repository.
 */
package com.solviria.app.moduleaccessor.reader.communicator

import ai.chunk.StreamChunk
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.map
import com.solviria.app.core.network.sse.ConnectionState
import com.solviria.app.core.network.sse.SseClient
import com.solviria.app.data.model.domain.conversation.AIConversationSession
import com.solviria.app.data.model.domain.conversation.Conversation
import com.solviria.app.data.repository.conversion.IConversationRepository
import com.solviria.app.reader.model.ReaderConversation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import app.mapping.toAiSession
import app.mapping.toConversation
import app.mapping.toConversationMessageType
import app.mapping.toConversationVoteStatus
import app.mapping.toReaderConversation
import app.mapping.toSessionRecord
import app.model.ReaderAiConversationSession
import app.reader.service.ReaderConversationRepository

internal class ConversationCommunicator(
    private val conversationRepository: IConversationRepository,
    private val sseManager: SseClient,
) : ReaderConversationRepository {
    /**
     * These helpers are private and are used as function references passed to Result.map.
     */
    companion object {
        private fun toConversationModels(conversations: List<Conversation>): List<ReaderConversation> =
            conversations.map {
                it.toReaderConversation()
            }

        /**
         * A null session stays null, so a book with no session gives a Result holding null rather
         * than a mapped record.
         */
        private fun toSessionModel(session: AIConversationSession?): ReaderAiConversationSession? =
            session?.let {
                it.toSessionRecord()
            }
    }

    override suspend fun getConversationsBySessionId(
        sessionId: String,
        page: Int,
        pageSize: Int
    ): Result<List<ReaderConversation>> {
        // sessionId, page and pageSize are passed on unchanged, and only the returned list is
        // converted item by item.
        return conversationRepository.getConversationsBySessionId(sessionId, page, pageSize)
            .map(::toConversationModels)
    }

    override suspend fun getLatestSessionByBookId(bookId: String): Result<ReaderAiConversationSession?> {
        return conversationRepository.getLatestSessionByBookId(bookId)
            .map(::toSessionModel)
    }

    override suspend fun saveSession(session: ReaderAiConversationSession) {
        conversationRepository.insertSession(session.toAiSession())
    }

    override suspend fun insertConversation(conversation: ReaderConversation) {
        conversationRepository.insertOne(conversation.toConversation())
    }

    override suspend fun voteConversation(conversation: ReaderConversation, voteStatus: Int): Result<Any> {
        // The whole conversation is mapped to the app model, while voteStatus stays a raw Int, and
        // the repository's Result is returned without conversion.
        return conversationRepository.toggleVote(conversation.toConversation(), voteStatus)
    }

    override suspend fun updateVoteStatus(messageId: Long, voteStatus: ReaderConversation.VoteStatus) {
        // Only the vote status is converted here. The message is identified by messageId alone.
        conversationRepository.updateConversationVoteStatus(messageId, voteStatus.toConversationVoteStatus())
    }

    override suspend fun sendAiConversation(
        question: String,
        sessionId: String,
        sequenceId: String,
        title: String,
        author: String,
        reference: String?,
        history: List<Map<String, String>>,
        md5: String?
    ) {
        // A null md5 is passed on as an empty string, and all other arguments go through unchanged
        // in the same order.
        conversationRepository.sendAiConversation(question, sessionId, sequenceId, title, author, reference, history, md5.orEmpty())
    }

    override suspend fun updateConversationContent(
        messageId: Long,
        content: String,
        messageType: ReaderConversation.MessageType
    ) {
        conversationRepository.updateConversationContent(messageId, content, messageType.toConversationMessageType())
    }

    override fun clearConversations() {
        // This only cancels the SSE client. No stored conversation is removed here, despite the
        // method name.
        sseManager.cancel()
    }

    /**
     * The getter reads the repository property on every access, so collectors get the repository's
     * flow itself rather than a copy.
     */
    override val conversationStateFlow: StateFlow<StreamChunk>
        get() = conversationRepository.conversationStateFlow

    override val conversationResponseFlow: Flow<String>
        get() = conversationRepository.conversationResponseFlow

    /**
     * This reports connection state from the SSE client, separate from the chunk and response
     * flows above.
     */
    override fun getSseEventFlow(): Flow<ConnectionState> {
        return sseManager.state
    }
}
