/*
 * Room data access for stored AI conversation sessions. It covers whole-table reads and wipes,
 * replace-on-conflict inserts, lookup by book, and a bulk rewrite of the book id that sessions
 * point at.
 */
package app.cache.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.AiConversationSessionEntity

@Dao
interface AiConversationSessionDao {

    @Query("SELECT * FROM ai_conversation_sessions")
    suspend fun getAll(): List<AiConversationSessionEntity>

    /**
     * With REPLACE, a session whose primary key already exists is deleted and written again
     * instead of raising an error.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(conversation: AiConversationSessionEntity)

    @Query("DELETE FROM ai_conversation_sessions")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(conversations: List<AiConversationSessionEntity>)

    @Query("SELECT * FROM ai_conversation_sessions WHERE bookId = :bookId")
    suspend fun getByBookId(bookId: String): List<AiConversationSessionEntity>

    /**
     * Moves every session of oldBookId to newBookId in one statement; if no session has oldBookId,
     * nothing changes.
     */
    @Query("UPDATE ai_conversation_sessions SET bookId = :newBookId WHERE bookId = :oldBookId")
    suspend fun replaceBookIds(oldBookId: String, newBookId: String)
}
