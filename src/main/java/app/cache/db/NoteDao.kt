/*
 * Room access for notes. It offers single and bulk reads, writes and deletes by id, per-book
 * queries, a map of notes grouped by book, and a bulk move of notes from one book id to another.
 */
package app.cache.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.MapInfo
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.solviria.data.db.entity.NoteEntity

@Dao
interface NoteDao {

    /**
     * Returns one entry per note with no DISTINCT, so a book with three notes appears three times.
     */
    @Query("SELECT bookId FROM notes")
    suspend fun getBookIdsWithNotes(): List<String>

    @Query("DELETE FROM notes WHERE id = :id")
    suspend fun deleteById(id: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(note: NoteEntity)

    @Update
    suspend fun update(note: NoteEntity)

    @Query("SELECT * FROM notes WHERE id = :id")
    suspend fun getById(id: String): NoteEntity?

    @Query("DELETE FROM notes WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    /**
     * Runs the same delete as deleteById.
     */
    @Query("DELETE FROM notes WHERE id = :noteId")
    suspend fun purgeNote(noteId: String)

    /**
     * Ids with no stored note are simply absent from the result, and the result order is not tied
     * to the order of ids.
     */
    @Query("SELECT * FROM notes WHERE id IN (:ids)")
    suspend fun getByIds(ids: List<String>): List<NoteEntity>

    @Query("SELECT * FROM notes")
    suspend fun getAll(): List<NoteEntity>

    /**
     * MapInfo keys the result by the bookId column, so each book with notes maps to its list of
     * notes and books without notes are absent.
     */
    @Query("SELECT * FROM notes")
    @MapInfo(keyColumn = "bookId")
    suspend fun getNotesGroupedByBookId(): Map<String, List<NoteEntity>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(notes: List<NoteEntity>)

    @Query("DELETE FROM notes")
    suspend fun deleteAll()

    @Query("SELECT * FROM notes WHERE bookId = :bookId")
    suspend fun getNotesByBookId(bookId: String): List<NoteEntity>

    /**
     * Moves every note of oldBookId to newBookId in one statement; no matching note means no
     * change.
     */
    @Query("UPDATE notes SET bookId = :newBookId WHERE bookId = :oldBookId")
    suspend fun replaceBookIds(oldBookId: String, newBookId: String)

    /** Distinct bookIds of the notes whose synced flag equals [synced] (0: not yet on the server). */
    @Query("SELECT DISTINCT book_id FROM notes WHERE synced = :synced")
    suspend fun getBookIdsBySynced(synced: Int): List<String>
}
