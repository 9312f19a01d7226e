/*
 * Keeps NoteEntity rows in the notes table through queryList, execWrite and insertEach. args
 * flattens a note into 13 values in the column order that INSERT_SQL and the UPDATE statement in
 * update share, and read maps a row back by column name. Single-row lookups and deletes are keyed
 * on id, while the other queries select by book_id or synced. getNotesGroupedByBookId groups the
 * notes in memory after loading the whole table.
 */
package app.cache.db

import android.database.Cursor
import androidx.room.RoomDatabase
import com.solviria.data.db.entity.NoteEntity

/**
 * Room implementation of [NoteDao] over the notes table that ReadinDatabase_Impl creates
 * (snake_case columns, primary key id).
 */
class NoteDaoImpl(private val __db: RoomDatabase) : NoteDao {

    /**
     * The order matches both the column list of INSERT_SQL and the SET list in update. Reordering
     * it binds values to the wrong columns.
     */
    private fun args(note: NoteEntity): List<Any?> = listOf(
        note.id, note.noteId, note.bookId, note.completeCfi, note.originalText, note.chapter, note.type,
        note.note, note.status, note.synced, note.createdAt, note.updatedAt, note.locatorJson,
    )

    private fun read(c: Cursor) = NoteEntity(
        id = c.string("id"),
        noteId = c.string("note_id"),
        bookId = c.string("book_id"),
        completeCfi = c.string("complete_cfi"),
        originalText = c.string("original_text"),
        chapter = c.stringOrNull("chapter"),
        type = c.int("type"),
        note = c.stringOrNull("note"),
        status = c.int("status"),
        synced = c.int("synced"),
        createdAt = c.long("created_at"),
        updatedAt = c.long("updated_at"),
        locatorJson = c.stringOrNull("locator_json"),
    )

    /**
     * This query has no DISTINCT, so a book with three notes appears three times.
     * getBookIdsBySynced does deduplicate.
     */
    override suspend fun getBookIdsWithNotes(): List<String> =
        __db.queryList("SELECT book_id FROM notes") { it.getString(0) }

    override suspend fun getBookIdsBySynced(synced: Int): List<String> =
        __db.queryList("SELECT DISTINCT book_id FROM notes WHERE synced = ?", listOf(synced)) { it.getString(0) }

    override suspend fun deleteById(id: String) {
        __db.execWrite("DELETE FROM notes WHERE id = ?", listOf(id))
    }

    override suspend fun insert(note: NoteEntity) {
        __db.execWrite(INSERT_SQL, args(note))
    }

    override suspend fun update(note: NoteEntity) {
        // The 14th ? is the WHERE id clause, filled by appending note.id after the 13 SET values.
        __db.execWrite(
            "UPDATE OR ABORT `notes` SET `id` = ?,`note_id` = ?,`book_id` = ?,`complete_cfi` = ?,`original_text` = ?,`chapter` = ?,`type` = ?,`note` = ?,`status` = ?,`synced` = ?,`created_at` = ?,`updated_at` = ?,`locator_json` = ? WHERE `id` = ?",
            args(note) + note.id,
        )
    }

    override suspend fun getById(id: String): NoteEntity? =
        __db.queryList("SELECT * FROM notes WHERE id = ?", listOf(id), ::read).firstOrNull()

    override suspend fun deleteByIds(ids: List<String>) {
        __db.execWrite("DELETE FROM notes WHERE id IN (${placeholders(ids.size)})", ids)
    }

    override suspend fun purgeNote(noteId: String) {
        __db.execWrite("DELETE FROM notes WHERE id = ?", listOf(noteId))
    }

    /**
     * Ids with no stored row are simply absent from the result. There is no ORDER BY, so the
     * result need not follow the order of ids.
     */
    override suspend fun getByIds(ids: List<String>): List<NoteEntity> =
        __db.queryList("SELECT * FROM notes WHERE id IN (${placeholders(ids.size)})", ids, ::read)

    override suspend fun getAll(): List<NoteEntity> = __db.queryList("SELECT * FROM notes", read = ::read)

    /**
     * Loads every note, then groups them in memory. Books without notes do not appear in the map.
     */
    override suspend fun getNotesGroupedByBookId(): Map<String, List<NoteEntity>> = getAll().groupBy { it.bookId }

    override suspend fun insertAll(notes: List<NoteEntity>) {
        __db.insertEach(INSERT_SQL, notes.map(::args))
    }

    override suspend fun deleteAll() {
        __db.execWrite("DELETE FROM notes")
    }

    override suspend fun getNotesByBookId(bookId: String): List<NoteEntity> =
        __db.queryList("SELECT * FROM notes WHERE book_id = ?", listOf(bookId), ::read)

    /**
     * Moves every note of oldBookId to newBookId in a single UPDATE. Note the argument order: the
     * new id comes first, for the SET clause.
     */
    override suspend fun replaceBookIds(oldBookId: String, newBookId: String) {
        __db.execWrite("UPDATE notes SET book_id = ? WHERE book_id = ?", listOf(newBookId, oldBookId))
    }

    companion object {
        private const val INSERT_SQL =
            "INSERT OR REPLACE INTO `notes` (`id`,`note_id`,`book_id`,`complete_cfi`,`original_text`,`chapter`,`type`,`note`,`status`,`synced`,`created_at`,`updated_at`,`locator_json`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
