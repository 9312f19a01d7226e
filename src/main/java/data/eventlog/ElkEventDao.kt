package data.eventlog

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ElkEventDao {
    @Insert
    fun insert(entity: ElkEventEntity): Long

    /**
     * Ascending localId order returns up to limit of the earliest inserted rows. Their ids can
     * then go to deleteByIds once they have been handled.
     */
    @Query("SELECT * FROM elk_events ORDER BY localId ASC LIMIT :limit")
    fun getOldestEvents(limit: Int): List<ElkEventEntity>

    @Query("DELETE FROM elk_events WHERE localId IN (:ids)")
    fun deleteByIds(ids: List<Long>): Int

    @Query("SELECT COUNT(*) FROM elk_events")
    fun count(): Int

    @Query("SELECT SUM(payloadBytes) FROM elk_events")
    fun getTotalBytes(): Long

    /**
     * Retry state lives in a single row with id 1, and this returns null until that row is first
     * written.
     */
    @Query("SELECT * FROM elk_retry_state WHERE id = 1")
    fun getRetryState(): ElkRetryStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun updateRetryState(state: ElkRetryStateEntity)

    /**
     * Removes rows created before cutoff, except those in protectedIds, and returns how many rows
     * were deleted.
     */
    @Query("DELETE FROM elk_events WHERE createdAtMs < :cutoff AND localId NOT IN (:protectedIds) ")
    fun deleteOlderThan(cutoff: Long, protectedIds: List<Long>): Int

    /**
     * Returns null when the table is empty or every row is protected.
     */
    @Query("SELECT * FROM elk_events WHERE localId NOT IN (:protectedIds) ORDER BY localId ASC LIMIT 1")
    fun findOldestUnprotected(protectedIds: List<Long>): ElkEventEntity?

    @Query("SELECT MIN(createdAtMs) FROM elk_events")
    fun getEarliestCreatedAt(): Long

    @Query("SELECT MAX(localId) FROM elk_events")
    fun getMaxLocalId(): Long
}
