/*
 * Room access for the books table: per-book and bulk reads, writes and deletes, a narrow progress
 * update, and a duplicate check on the source file hash with a deletion-status filter.
 */
package app.cache.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.solviria.data.db.entity.BookEntity

@Dao
interface BookDao {

    @Query("DELETE FROM books")
    suspend fun clearAll()

    /**
     * REPLACE means re-inserting a book with an existing id overwrites the stored row instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(books: List<BookEntity>)

    // 根据ID获取书籍
    @Query("SELECT * FROM books WHERE id = :bookId")
    suspend fun getById(bookId: String): BookEntity?

    @Query("SELECT * FROM books")
    suspend fun getAll(): List<BookEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(book: BookEntity)

    @Update
    suspend fun update(book: BookEntity)

    @Query("DELETE FROM books WHERE id = :bookId")
    suspend fun deleteById(bookId: String)

    /**
     * Writes only the progress and the two timestamp columns, so all other columns of the stored
     * book stay as they are; an unknown bookId updates nothing.
     */
    @Query("UPDATE books SET currentProgress = :progress, lastReadAt = :lastReadAt, updatedAt = :updatedAt WHERE id = :bookId")
    suspend fun updateProgress(bookId: String, progress: String, lastReadAt: Long, updatedAt: Long)

    @Query("DELETE FROM books WHERE id IN (:bookIds)")
    suspend fun deleteByIds(bookIds: List<String>)

    /** 按 sourceFileMd5 查重“是否已存在书籍”，默认仅查 deletedStatus=0。 */
    @Query("SELECT EXISTS(SELECT 1 FROM books WHERE sourceFileMd5 = :sourceFileMd5 AND deletedStatus = :deletedStatus)")
    suspend fun existsAvailableBookBySourceFileMd5(
        sourceFileMd5: String,
        deletedStatus: Int = 0,
    ): Boolean
}
