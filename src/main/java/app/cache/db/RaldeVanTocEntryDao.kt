/*
 * Room access for a book's table-of-contents entries, read in position order or by chapter URL,
 * written in bulk, and removed per book or in full.
 */
package app.cache.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.RaldeVanTocEntryEntity

@Dao
interface RaldeVanTocEntryDao {

    /**
     * ORDER BY position returns entries in ascending position order.
     */
    @Query("SELECT * FROM html_book_toc_entries WHERE bookId = :bookId ORDER BY position")
    suspend fun getByBookId(bookId: String): List<RaldeVanTocEntryEntity>

    @Query("SELECT * FROM html_book_toc_entries WHERE bookId = :bookId AND chapterUrl = :chapterUrl LIMIT 1")
    suspend fun getByBookIdAndUrl(bookId: String, chapterUrl: String): RaldeVanTocEntryEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entries: List<RaldeVanTocEntryEntity>)

    /**
     * Deleting a book's entries before insertAll gives a full replacement, because insertAll on
     * its own keeps old entries that are absent from the new list.
     */
    @Query("DELETE FROM html_book_toc_entries WHERE bookId = :bookId")
    suspend fun deleteByBookId(bookId: String)

    @Query("DELETE FROM html_book_toc_entries")
    suspend fun deleteAll()

    @Query("DELETE FROM html_book_toc_entries")
    suspend fun clearAll()
}
