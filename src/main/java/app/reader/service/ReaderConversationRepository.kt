/*
 * Declares the reader's access to AI conversations about a book: paged reads of stored messages by
 * session, the latest session of a book, saving sessions and messages, votes and content updates
 * by message id, and sending a question. sendAiConversation returns no value, so the answer is
 * exposed through the state, response and connection flows below.
 */
package app.reader.service

import ai.chunk.StreamChunk
import app.model.ReaderAiConversationSession
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.sse.ConnectionState
import com.solviria.app.reader.model.ReaderConversation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/** The AI conversations about a book: stored sessions and messages, and the streamed answer. */
interface ReaderConversationRepository {
    /**
     * page and pageSize pass through as given; the interface fixes neither the first page number
     * nor any size limit.
     */
    suspend fun getConversationsBySessionId(sessionId: String, page: Int, pageSize: Int): Result<List<ReaderConversation>>

    suspend fun getLatestSessionByBookId(bookId: String): Result<ReaderAiConversationSession?>

    suspend fun saveSession(session: ReaderAiConversationSession)

    suspend fun insertConversation(conversation: ReaderConversation)

    suspend fun voteConversation(conversation: ReaderConversation, voteStatus: Int): Result<Any>

    suspend fun updateVoteStatus(messageId: Long, voteStatus: ReaderConversation.VoteStatus)

    suspend fun sendAiConversation(
        question: String,
        sessionId: String,
        sequenceId: String,
        title: String,
        author: String,
        reference: String?,
        history: List<Map<String, String>>,
        md5: String?
    )

    suspend fun updateConversationContent(messageId: Long, content: String, messageType: ReaderConversation.MessageType)

    fun clearConversations()

    val conversationStateFlow: StateFlow<StreamChunk>

    val conversationResponseFlow: Flow<String>

    fun getSseEventFlow(): Flow<ConnectionState>
}
