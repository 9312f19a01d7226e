/*
 * Room access for per-day guest reading stats keyed by a day string. Ordering and range queries
 * compare day as text, so date order comes only from how day strings sort.
 */
package app.cache.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.GuestReadingDailyStatEntity

@Dao
interface GuestReadingDailyStatDao {
    /**
     * findByDay and getByDay run the same query.
     */
    @Query("SELECT * FROM guest_reading_daily_stats WHERE day = :day LIMIT 1")
    suspend fun findByDay(day: String): GuestReadingDailyStatEntity?

    @Query("SELECT * FROM guest_reading_daily_stats ORDER BY day DESC LIMIT 1")
    suspend fun getLatest(): GuestReadingDailyStatEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(stat: GuestReadingDailyStatEntity)

    /**
     * BETWEEN includes both startDay and endDay; if startDay sorts after endDay, the result is
     * empty.
     */
    @Query("SELECT * FROM guest_reading_daily_stats WHERE day BETWEEN :startDay AND :endDay ORDER BY day ASC")
    suspend fun getByDayRange(startDay: String, endDay: String): List<GuestReadingDailyStatEntity>

    @Query("SELECT * FROM guest_reading_daily_stats WHERE day = :day LIMIT 1")
    suspend fun getByDay(day: String): GuestReadingDailyStatEntity?

    @Query("SELECT * FROM guest_reading_daily_stats")
    suspend fun getAll(): List<GuestReadingDailyStatEntity>

    @Query("DELETE FROM guest_reading_daily_stats")
    suspend fun deleteAll()
}
