package app.cache.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.ReadingFinishedPendingRecordEntity

/**
 * The reading_finished_pending_record table of ReadinDatabase: books finished on a day whose
 * report to the server is still pending, one row per (day, bookId).
 */
@Dao
interface ReadingFinishedPendingRecordDao {
    @Query("SELECT * FROM reading_finished_pending_record ORDER BY day ASC")
    suspend fun getAll(): List<ReadingFinishedPendingRecordEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(record: ReadingFinishedPendingRecordEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(records: List<ReadingFinishedPendingRecordEntity>)

    @Query("DELETE FROM reading_finished_pending_record WHERE day = :day AND bookId = :bookId")
    suspend fun deleteByDayAndBook(day: String, bookId: String)

    @Query("DELETE FROM reading_finished_pending_record WHERE bookId = :bookId")
    suspend fun deleteByBookId(bookId: String)

    @Query("DELETE FROM reading_finished_pending_record")
    suspend fun deleteAll()
}
