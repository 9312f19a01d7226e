/*
 * Room access for reading time intervals whose status codes are supplied by the caller. An insert
 * opens a record, updates extend or close it, and a bulk update flips every record in one status
 * to another. Pending records that are ready are read in a fixed order and deleted by id or by
 * status. Daily totals sum durations over a start-time window.
 */
package app.cache.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.ReadingIntervalRecordEntity

@Dao
interface ReadingIntervalRecordDao {

    /**
     * Returns the row id Room reports for the insert, the value the id-based methods below take.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: ReadingIntervalRecordEntity): Long

    /**
     * Sets endTime and writes the passed activeStatus into status for this id without checking the
     * row's current status.
     */
    @Query("UPDATE reading_interval_records SET endTime = :endTime, status = :activeStatus WHERE id = :id")
    suspend fun updateEndTime(id: Long, endTime: Long, activeStatus: Int)

    /**
     * Only a row still in activeStatus moves to pendingStatus, so a second call for the same id
     * matches no row and changes nothing.
     */
    @Query("UPDATE reading_interval_records SET endTime = :endTime, status = :pendingStatus WHERE id = :id AND status = :activeStatus")
    suspend fun finishInterval(id: Long, endTime: Long, activeStatus: Int, pendingStatus: Int)

    @Query("SELECT * FROM reading_interval_records WHERE id = :id")
    suspend fun getById(id: Long): ReadingIntervalRecordEntity?

    @Query("UPDATE reading_interval_records SET status = :pendingStatus WHERE status = :activeStatus")
    suspend fun updateStatus(activeStatus: Int, pendingStatus: Int)

    /**
     * An empty id list deletes nothing.
     */
    @Query("DELETE FROM reading_interval_records WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>)

    /**
     * The window is half-open on startTime. With dayStart=1000 and dayEnd=2000, a record starting
     * at 1999 counts in full and one starting at 2000 does not, even if the first runs past
     * dayEnd.
     */
    @Query("SELECT SUM(durationSeconds) FROM reading_interval_records WHERE status IN (:statuses) AND startTime >= :dayStart AND startTime < :dayEnd")
    suspend fun sumDurationInRange(dayStart: Long, dayEnd: Long, statuses: List<Int>): Long

    /**
     * The sort by day, book, end time and start time ends with id, which breaks every tie and
     * gives a fully determined order.
     */
    @Query(
        """
    SELECT * FROM reading_interval_records
    WHERE status = :pendingStatus
    AND businessReadyState IN (:businessReadyStates)
    ORDER BY day ASC, bookId ASC, endTime ASC, startTime ASC, id ASC
    """
    )
    /** 仅返回 PENDING 且前置就绪的区间（可能为空）。 */
    suspend fun getPendingByStatusAndBusinessStates(
        pendingStatus: Int,
        businessReadyStates: List<Int>
    ): List<ReadingIntervalRecordEntity>

    /** 清理 PENDING：完全依赖入参 [pendingStatus]。 */
    @Query("DELETE FROM reading_interval_records WHERE status = :pendingStatus")
    suspend fun deleteByStatus(pendingStatus: Int)

    @Query("SELECT * FROM reading_interval_record WHERE bookId = :bookId")
    suspend fun getByBookId(bookId: String): List<ReadingIntervalRecordEntity>

    @Query("SELECT * FROM reading_interval_record")
    suspend fun getAll(): List<ReadingIntervalRecordEntity>

    /**
     * With no conflict strategy Room aborts on a key that already exists, so such a record makes
     * the insert fail.
     */
    @Insert
    suspend fun insertAll(records: List<ReadingIntervalRecordEntity>)

    @Query("DELETE FROM reading_interval_record")
    suspend fun clearAll()
}
