/*
 * Room access for conversation messages: whole-table and per-book reads, paging by book or by
 * session, in-place edits of content and vote status, and moving messages from one book id to
 * another.
 */
package app.cache.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.ConversationEntity
import com.solviria.data.model.conversation.ConversationMessageType
import com.solviria.data.model.conversation.ConversationVoteStatus

@Dao
interface ConversationDao {

    @Query("SELECT * FROM conversations")
    suspend fun getAll(): List<ConversationEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(conversation: ConversationEntity)

    @Query("DELETE FROM conversations")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(conversations: List<ConversationEntity>)

    @Query("SELECT * FROM conversations WHERE bookId = :bookId")
    suspend fun getByBookId(bookId: String): List<ConversationEntity>

    /**
     * Rewrites bookId on all matching messages in one statement, the same operation
     * AiConversationSessionDao offers for sessions.
     */
    @Query("UPDATE conversations SET bookId = :newBookId WHERE bookId = :oldBookId")
    suspend fun replaceBookIds(oldBookId: String, newBookId: String)

    /**
     * There is no ORDER BY, so the query does not fix which rows land on which page; limit=20 with
     * offset=40 asks for the third block of 20.
     */
    @Query("SELECT * FROM conversations WHERE bookId = :bookId LIMIT :limit OFFSET :offset")
    suspend fun getPageByBookId(bookId: String, limit: Int, offset: Int): List<ConversationEntity>

    /**
     * Changes content and message type together for one message; an id with no stored message
     * updates nothing.
     */
    @Query("UPDATE conversations SET content = :content, messageType = :messageType WHERE id = :id")
    suspend fun updateContent(id: Long, content: String, messageType: ConversationMessageType)

    @Query("SELECT * FROM conversations WHERE sessionId = :sessionId")
    suspend fun getBySessionId(sessionId: String): List<ConversationEntity>

    @Query("UPDATE conversations SET voteStatus = :voteStatus WHERE id = :id")
    suspend fun updateVoteStatus(id: Long, voteStatus: ConversationVoteStatus)

    /**
     * Newest first: offset=0 returns the latest limit messages, and raising offset by limit steps
     * further back in time; rows with equal createdAt have no fixed order.
     */
    @Query("SELECT * FROM conversations WHERE sessionId = :sessionId ORDER BY createdAt DESC LIMIT :limit OFFSET :offset")
    suspend fun getPageBySessionId(sessionId: String, limit: Int, offset: Int): List<ConversationEntity>
}
