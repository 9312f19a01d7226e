/*
 * Room access for bookmarks, looked up by id or by book, with queries that filter on a synced
 * state and on a pending action type.
 */
package app.cache.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.solviria.data.db.entity.BookmarkEntity

@Dao
interface BookmarkDao {

    @Query("SELECT * FROM bookmarks")
    suspend fun getAll(): List<BookmarkEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(bookmark: BookmarkEntity)

    @Query("SELECT * FROM bookmarks WHERE bookId = :bookId")
    suspend fun getByBookId(bookId: String): List<BookmarkEntity>

    /**
     * LIMIT 1 makes the result null when no bookmark has this id.
     */
    @Query("SELECT * FROM bookmarks WHERE id = :id LIMIT 1")
    suspend fun getById(id: String): BookmarkEntity?

    @Query("SELECT id FROM bookmarks WHERE syncedState = :syncedState")
    suspend fun getIdsBySyncedState(syncedState: Int): List<String>

    /**
     * Returns this book's bookmarks whose pendingActionType equals the value passed as
     * pendingDeleteState; the meaning of that number is left to the caller.
     */
    @Query("SELECT * FROM bookmarks WHERE bookId = :bookId AND pendingActionType = :pendingDeleteState")
    suspend fun getPendingDeletesByBookId(bookId: String, pendingDeleteState: Int): List<BookmarkEntity>

    @Query("DELETE FROM bookmarks WHERE id = :id")
    suspend fun deleteById(id: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(bookmarks: List<BookmarkEntity>)

    @Query("DELETE FROM bookmarks")
    suspend fun deleteAll()

    /**
     * Removes the bookmarks of every listed book in one statement; an empty list deletes nothing.
     */
    @Query("DELETE FROM bookmarks WHERE bookId IN (:bookIds)")
    suspend fun deleteByBookIds(bookIds: List<String>)

    /**
     * Matches on primary key, so a bookmark that is not yet stored is not inserted by this call.
     */
    @Update
    suspend fun update(bookmark: BookmarkEntity)

}
