/*
 * Room access for pending end-of-day reading records: reads by readiness state,
 * replace-on-conflict inserts, and deletion by day and book or by book alone.
 */
package app.cache.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.ReadingFinishedPendingRecordEntity

@Dao
interface ReadingPendingDao {

    /**
     * Ordered by day and then id, so earlier days come first and the order within a day is fixed.
     */
    @Query(
        """
    SELECT * FROM reading_finished_pending_records
    WHERE businessReadyState IN (:businessReadyStates)
    ORDER BY day ASC, id ASC
    """
    )
    suspend fun getPendingByBusinessStates(businessReadyStates: List<Int>): List<ReadingFinishedPendingRecordEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: ReadingFinishedPendingRecordEntity)

    @Query(
        "DELETE FROM reading_finished_pending_records WHERE day = :day AND bookId = :bookId"
    )
    /**
     * Deletes only rows matching both day and bookId; other days of the same book remain.
     */
    suspend fun deleteByDayAndBook(day: String, bookId: String)
    /** 按书删除悬挂日终记录。 */
    @Query("DELETE FROM reading_finished_pending_records WHERE bookId = :bookId")
    suspend fun deleteByBookId(bookId: String)
}
