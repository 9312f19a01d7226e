/*
 * Declares reads, writes and deletes of clone_voice as suspend calls, except observeAll, which
 * returns a Flow. CloneVoiceDaoImpl supplies the bodies.
 */
package valnetro.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow
import valnetro.model.CloneVoiceEntity

/**
 * The clone_voice table of ReadinDatabase: the user's cloned voices, keyed by voice_id.
 */
@Dao
interface CloneVoiceDao {
    @Query("SELECT * FROM clone_voice")
    suspend fun getAll(): List<CloneVoiceEntity>

    /**
     * Room re-runs the query and emits a new list whenever clone_voice is written through this
     * database.
     */
    @Query("SELECT * FROM clone_voice")
    fun observeAll(): Flow<List<CloneVoiceEntity>>

    /**
     * With LIMIT 1, no matching row gives null rather than an empty list.
     */
    @Query("SELECT * FROM clone_voice WHERE voice_id = :voiceId LIMIT 1")
    suspend fun getByVoiceId(voiceId: String): CloneVoiceEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: CloneVoiceEntity)

    /**
     * REPLACE removes a stored row with the same voice_id before inserting, so a list holding one
     * voice_id twice keeps the later copy.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(list: List<CloneVoiceEntity>)

    /** Inserts new voices and replaces the ones whose voice_id is already stored. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAll(list: List<CloneVoiceEntity>)

    /**
     * Matches the row by primary key; a voice that is not stored yet is not written, and no error
     * is raised.
     */
    @Update
    suspend fun update(entity: CloneVoiceEntity)

    @Query("DELETE FROM clone_voice WHERE voice_id = :voiceId")
    suspend fun deleteByVoiceId(voiceId: String)

    @Query("DELETE FROM clone_voice WHERE voice_id IN (:ids)")
    suspend fun deleteByVoiceIds(ids: List<String>)

    @Query("DELETE FROM clone_voice")
    suspend fun deleteAll()
}
