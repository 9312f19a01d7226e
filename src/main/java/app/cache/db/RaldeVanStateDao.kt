/*
 * Room access for reading state rows looked up by book id or by source id, with
 * replace-on-conflict inserts, key-matched updates, and deletes per book or of the whole table.
 */
package app.cache.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.solviria.data.db.entity.RaldeVanStateEntity

@Dao
interface RaldeVanStateDao {
    /**
     * LIMIT 1 returns at most one row, and null when none matches; if several rows share a bookId,
     * the query states no order for which one comes back.
     */
    @Query("SELECT * FROM html_book_state WHERE bookId = :bookId LIMIT 1")
    suspend fun getByBookId(bookId: String): RaldeVanStateEntity?

    @Query("SELECT * FROM html_book_state WHERE bookSourceId = :bookSourceId LIMIT 1")
    suspend fun getByBookSourceId(bookSourceId: String): RaldeVanStateEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: RaldeVanStateEntity)

    /**
     * Updates by primary key, so a row that was never inserted stays absent.
     */
    @Update
    suspend fun update(entity: RaldeVanStateEntity)

    @Query("DELETE FROM html_book_state WHERE bookId = :bookId")
    suspend fun deleteByBookId(bookId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<RaldeVanStateEntity>)

    @Query("DELETE FROM html_book_state")
    suspend fun deleteAll()

    @Query("SELECT * FROM html_book_state")
    suspend fun getAll(): List<RaldeVanStateEntity>

    /**
     * Same statement as deleteAll.
     */
    @Query("DELETE FROM html_book_state")
    suspend fun clearAll()
}
