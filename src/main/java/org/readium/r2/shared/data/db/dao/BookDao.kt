/*
 * Room data access for book rows: insert with replace, update by primary key, and lookup, delete
 * and language change by file path.
 */
package org.readium.r2.shared.data.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import org.readium.r2.shared.data.db.entity.BookEntity

@Dao
interface BookDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertBook(book: BookEntity): Long

    /**
     * Returns the number of rows changed, so 0 means no row has this entity's primary key;
     * upsertBook uses that to fall back to an insert.
     */
    @Update
    suspend fun updateBook(book: BookEntity): Int

    @Query("SELECT * FROM books WHERE file_path = :filePath LIMIT 1")
    suspend fun getBookByPath(filePath: String): BookEntity?

    @Query("DELETE FROM books WHERE file_path = :filePath")
    suspend fun deleteBook(filePath: String)

    @Query("UPDATE books SET language = :language WHERE file_path = :filePath")
    suspend fun updateLanguage(filePath: String, language: String)
}
