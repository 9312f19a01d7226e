/*
 * Room data access for a book's chapter rows: bulk insert with replace, reading them back in
 * chapter order, and deleting them by book id.
 */
package org.readium.r2.shared.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import org.readium.r2.shared.data.db.entity.BookChapterEntity

@Dao
interface BookChapterDao {

    /**
     * Each returned value is the row id of one inserted chapter, in input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChapters(chapters: List<BookChapterEntity>): List<Long>

    @Query("""
        SELECT * FROM book_chapters
        WHERE book_id = :bookId
        ORDER BY chapter_index ASC
    """)
    suspend fun getChapters(bookId: Long): List<BookChapterEntity>

    @Query("""
        DELETE FROM book_chapters
        WHERE book_id = :bookId
    """)
    suspend fun deleteChapters(bookId: Long)

}
