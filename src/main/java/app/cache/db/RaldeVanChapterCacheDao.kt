/*
 * Room access for a per-book cache of chapter content keyed by book id and chapter URL. It
 * supports access-time tracking, pruning to a kept set of URLs, and removal per book or of the
 * whole table.
 */
package app.cache.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.solviria.data.db.entity.RaldeVanChapterCacheEntity

@Dao
interface RaldeVanChapterCacheDao {

    /**
     * Returns null on a cache miss; the pair of bookId and chapterUrl identifies a cached chapter
     * in these queries.
     */
    @Query("SELECT * FROM html_book_chapter_cache WHERE bookId = :bookId AND chapterUrl = :chapterUrl LIMIT 1")
    suspend fun getByBookIdAndUrl(bookId: String, chapterUrl: String): RaldeVanChapterCacheEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: RaldeVanChapterCacheEntity)

    @Query("SELECT * FROM html_book_chapter_cache WHERE bookId = :bookId")
    suspend fun getAllByBookId(bookId: String): List<RaldeVanChapterCacheEntity>

    /**
     * Touching a chapter that is not cached updates no rows; the timestamp is whatever the caller
     * passes.
     */
    @Query("UPDATE html_book_chapter_cache SET lastAccessAt = :lastAccessAt WHERE bookId = :bookId AND chapterUrl = :chapterUrl")
    suspend fun updateLastAccess(bookId: String, chapterUrl: String, lastAccessAt: Long)

    /**
     * Keeps only this book's chapters whose URL is in chapterUrls and deletes the rest. For
     * example, cached A, B and C with the list [A, C] removes B. An empty list removes every
     * chapter of the book.
     */
    @Query("DELETE FROM html_book_chapter_cache WHERE bookId = :bookId AND chapterUrl NOT IN (:chapterUrls)")
    suspend fun deleteByUrls(bookId: String, chapterUrls: List<String>)

    @Query("DELETE FROM html_book_chapter_cache WHERE bookId = :bookId")
    suspend fun deleteByBookId(bookId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(entities: List<RaldeVanChapterCacheEntity>)

    @Query("DELETE FROM html_book_chapter_cache")
    suspend fun deleteAll()

    @Query("SELECT * FROM html_book_chapter_cache")
    suspend fun getAll(): List<RaldeVanChapterCacheEntity>

    /**
     * Same statement as deleteAll.
     */
    @Query("DELETE FROM html_book_chapter_cache")
    suspend fun clearAll()

    /** Removes cached chapters whose book is no longer in the books table. */
    @Query("DELETE FROM html_book_chapter_cache WHERE NOT EXISTS (SELECT 1 FROM books WHERE books.book_id = html_book_chapter_cache.book_id)")
    suspend fun deleteOrphans()
}
