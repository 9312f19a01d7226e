/*
 * Turns each table-of-contents DAO call into plain SQL run through the app.cache.db helpers. Reads
 * go through queryList with the shared row mapper, and writes go through insertEach and execWrite.
 * Lookups by book come back in chapter_index order.
 */
package dao

import android.database.Cursor
import androidx.room.RoomDatabase
import app.cache.db.RaldeVanTocEntryDao
import app.cache.db.execWrite
import app.cache.db.insertEach
import app.cache.db.int
import app.cache.db.queryList
import app.cache.db.string
import com.solviria.data.db.entity.RaldeVanTocEntryEntity

/**
 * Room implementation of [RaldeVanTocEntryDao] over the html_book_toc_entry table of
 * ReadinDatabase (key book_id + chapter_url; chapter_index unique within a book).
 */
class RaldeVanTocDaoImpl(private val __db: RoomDatabase) : RaldeVanTocEntryDao {

    /**
     * Maps one row by column name, so these names must match the table's columns.
     */
    private fun read(c: Cursor) = RaldeVanTocEntryEntity(
        bookId = c.string("book_id"),
        chapterUrl = c.string("chapter_url"),
        chapterIndex = c.int("chapter_index"),
        chapterTitle = c.string("chapter_title"),
    )

    override suspend fun getByBookId(bookId: String): List<RaldeVanTocEntryEntity> =
        __db.queryList("SELECT * FROM html_book_toc_entry WHERE book_id = ? ORDER BY chapter_index", listOf(bookId), ::read)

    /**
     * LIMIT 1 with firstOrNull gives null when the book has no entry for that URL.
     */
    override suspend fun getByBookIdAndUrl(bookId: String, chapterUrl: String): RaldeVanTocEntryEntity? =
        __db.queryList(
            "SELECT * FROM html_book_toc_entry WHERE book_id = ? AND chapter_url = ? LIMIT 1",
            listOf(bookId, chapterUrl), ::read,
        ).firstOrNull()

    override suspend fun insertAll(entries: List<RaldeVanTocEntryEntity>) {
        // REPLACE resolves any key or unique conflict by deleting the old row. Re-inserting book A
        // with the same chapter_url overwrites that entry, and an entry taking another entry's
        // chapter_index within the book removes that entry.
        __db.insertEach(
            "INSERT OR REPLACE INTO `html_book_toc_entry` (`book_id`,`chapter_url`,`chapter_index`,`chapter_title`) VALUES (?,?,?,?)",
            entries.map { listOf(it.bookId, it.chapterUrl, it.chapterIndex, it.chapterTitle) },
        )
    }

    override suspend fun deleteByBookId(bookId: String) {
        __db.execWrite("DELETE FROM html_book_toc_entry WHERE book_id = ?", listOf(bookId))
    }

    override suspend fun deleteAll() {
        __db.execWrite("DELETE FROM html_book_toc_entry")
    }

    /**
     * Empties the table for every book, exactly like deleteAll.
     */
    override suspend fun clearAll() = deleteAll()

    companion object {
        // Empty because every column is read and written as a plain string or int.
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
