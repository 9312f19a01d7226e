/*
 * Maps BookEntity rows to and from the books table through the shared queryList, execWrite and
 * insertEach helpers. args flattens an entity into 31 bound values in the order of COLUMNS, and
 * read rebuilds an entity from a cursor by column name. Each DAO method hands its SQL and those
 * values to one of the helpers. The book source is stored as a JSON string that bookSourceToJson
 * and bookSourceFromJson convert. INSERT_SQL and UPDATE_SQL are both derived from COLUMNS, so a
 * new column must also go into args at the same position and into read.
 */
package app.cache.db

import android.database.Cursor
import androidx.room.RoomDatabase
import com.solviria.data.db.entity.BookEntity
import com.solviria.data.model.book.BookSource
import org.json.JSONObject

/**
 * Room implementation of [BookDao] over the books table of ReadinDatabase (primary key book_id).
 * book_source holds the source as JSON with the keys of [BookSource] (sourceId, sourceName,
 * bookSourceId), the same form the 2 -> 3 migration writes for old rows.
 */
class BookDaoImpl(private val __db: RoomDatabase) : BookDao {

    /**
     * Position n binds the n-th ? of INSERT_SQL and the n-th assignment of UPDATE_SQL, so
     * reordering this list writes values into the wrong columns. bindArgs binds pinned as 1/0 and
     * a null groupId as NULL.
     */
    private fun args(b: BookEntity): List<Any?> = listOf(
        b.bookId, b.title, b.author, b.cover, b.convertedBookUrl, b.sourceBookUrl, b.sourceFileType,
        b.sourceFilePath, b.sourceFileMd5, b.progress, b.readingStatus, b.lastReadAt, b.bookStatus,
        b.deletedAt, b.createdAt, b.updatedAt, b.orderTime, b.pinned, b.pinTime, b.localFilePath,
        b.importState, b.downloadState, b.s3Id, b.thirdPartyBookUrlMd5, bookSourceToJson(b.bookSource),
        b.ttsProgress, b.submittedFileName, b.sourcePdbId, b.groupId, b.bookSyncState, b.specifiedLang,
    )

    /**
     * Columns are looked up by name, so the column order of SELECT * does not matter, and a
     * missing column throws. Nullable columns go through stringOrNull and intOrNull. pinned is
     * true for any non-zero int.
     */
    private fun read(c: Cursor) = BookEntity(
        bookId = c.string("book_id"),
        title = c.string("title"),
        author = c.stringOrNull("author"),
        cover = c.stringOrNull("cover"),
        convertedBookUrl = c.stringOrNull("converted_book_url"),
        sourceBookUrl = c.stringOrNull("source_book_url"),
        sourceFileType = c.string("source_file_type"),
        sourceFilePath = c.stringOrNull("source_file_path"),
        sourceFileMd5 = c.stringOrNull("source_file_md5"),
        progress = c.stringOrNull("progress"),
        readingStatus = c.int("reading_status"),
        lastReadAt = c.long("last_read_at"),
        bookStatus = c.int("book_status"),
        deletedAt = c.long("deleted_at"),
        createdAt = c.long("created_at"),
        updatedAt = c.long("updated_at"),
        orderTime = c.long("order_time"),
        pinned = c.int("pinned") != 0,
        pinTime = c.long("pin_time"),
        localFilePath = c.stringOrNull("local_file_path"),
        importState = c.int("import_state"),
        downloadState = c.int("download_state"),
        s3Id = c.stringOrNull("s3_id"),
        thirdPartyBookUrlMd5 = c.stringOrNull("third_party_book_url_md5"),
        bookSource = bookSourceFromJson(c.stringOrNull("book_source")),
        ttsProgress = c.stringOrNull("tts_progress"),
        submittedFileName = c.stringOrNull("submitted_file_name"),
        sourcePdbId = c.stringOrNull("source_pdb_id"),
        groupId = c.intOrNull("group_id"),
        bookSyncState = c.int("book_sync_state"),
        specifiedLang = c.stringOrNull("specified_lang"),
    )

    override suspend fun clearAll() {
        __db.execWrite("DELETE FROM books")
    }

    /**
     * All rows go in one transaction. Because of INSERT OR REPLACE, a row whose book_id already
     * exists is overwritten instead of failing the batch.
     */
    override suspend fun insertAll(books: List<BookEntity>) {
        __db.insertEach(INSERT_SQL, books.map(::args))
    }

    /**
     * book_id is the primary key, so there is at most one row; when there is none the result is
     * null.
     */
    override suspend fun getById(bookId: String): BookEntity? =
        __db.queryList("SELECT * FROM books WHERE book_id = ?", listOf(bookId), ::read).firstOrNull()

    override suspend fun getAll(): List<BookEntity> = __db.queryList("SELECT * FROM books", read = ::read)

    override suspend fun insert(book: BookEntity) {
        __db.execWrite(INSERT_SQL, args(book))
    }

    override suspend fun update(book: BookEntity) {
        // The appended bookId fills the 32nd ?, the WHERE book_id clause after the 31 SET values.
        // With UPDATE OR ABORT, an id that is not stored simply changes no row.
        __db.execWrite(UPDATE_SQL, args(book) + book.bookId)
    }

    override suspend fun deleteById(bookId: String) {
        __db.execWrite("DELETE FROM books WHERE book_id = ?", listOf(bookId))
    }

    /**
     * Writes only these three columns, while update rewrites every column of the row.
     */
    override suspend fun updateProgress(bookId: String, progress: String, lastReadAt: Long, updatedAt: Long) {
        __db.execWrite(
            "UPDATE books SET progress = ?, last_read_at = ?, updated_at = ? WHERE book_id = ?",
            listOf(progress, lastReadAt, updatedAt, bookId),
        )
    }

    override suspend fun deleteByIds(bookIds: List<String>) {
        // Three ids produce IN (?,?,?), with the ids bound in list order.
        __db.execWrite("DELETE FROM books WHERE book_id IN (${placeholders(bookIds.size)})", bookIds)
    }

    /**
     * EXISTS returns exactly one row holding 0 or 1. The ?: false only covers a result list with
     * no rows at all.
     */
    override suspend fun existsAvailableBookBySourceFileMd5(sourceFileMd5: String, deletedStatus: Int): Boolean =
        __db.queryList(
            "SELECT EXISTS(SELECT 1 FROM books WHERE source_file_md5 = ? AND deleted_at = ?)",
            listOf(sourceFileMd5, deletedStatus),
        ) { it.getInt(0) != 0 }.firstOrNull() ?: false

    companion object {
        private const val COLUMNS =
            "`book_id`,`title`,`author`,`cover`,`converted_book_url`,`source_book_url`,`source_file_type`,`source_file_path`,`source_file_md5`,`progress`,`reading_status`,`last_read_at`,`book_status`,`deleted_at`,`created_at`,`updated_at`,`order_time`,`pinned`,`pin_time`,`local_file_path`,`import_state`,`download_state`,`s3_id`,`third_party_book_url_md5`,`book_source`,`tts_progress`,`submitted_file_name`,`source_pdb_id`,`group_id`,`book_sync_state`,`specified_lang`"

        /**
         * placeholders(31) gives one ? for each of the 31 names in COLUMNS.
         */
        private val INSERT_SQL = "INSERT OR REPLACE INTO `books` ($COLUMNS) VALUES (${placeholders(31)})"

        /**
         * Splitting COLUMNS on commas gives the 31 quoted names, and each becomes `name` = ?. The
         * key clause then adds one more placeholder, which is why update appends bookId.
         */
        private val UPDATE_SQL = "UPDATE OR ABORT `books` SET " +
            COLUMNS.split(",").joinToString(",") { "$it = ?" } + " WHERE `book_id` = ?"

        /**
         * Returns an empty list: every column here is bound and read as a plain string or number,
         * and book_source is converted by hand.
         */
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()

        /** BookSource as the JSON object stored in book_source; null stays NULL. */
        fun bookSourceToJson(source: BookSource?): String? = source?.let {
            // The keys are taken from BookSource constants so that bookSourceFromJson reads the
            // same names back. Only an OnlineSource also stores its bookSourceId.
            JSONObject().apply {
                put(BookSource.KEY_SOURCE_ID, it.sourceId)
                put(BookSource.KEY_SOURCE_NAME, it.sourceName)
                if (it is BookSource.OnlineSource) put(BookSource.KEY_BOOK_SOURCE_ID, it.bookSourceId)
            }.toString()
        }

        /** Reads book_source back; an unreadable value is UnknownSource, an unknown id a ThirdPartySource. */
        fun bookSourceFromJson(json: String?): BookSource? {
            // Empty or whitespace-only text counts as no source, the same as NULL.
            if (json.isNullOrBlank()) return null
            // Text that does not parse as a JSON object becomes UnknownSource, so the rest of the
            // row can still be read.
            val obj = try { JSONObject(json) } catch (e: Exception) { return BookSource.UnknownSource }
            // A missing key is read back as an empty string, and the when below sends that case to
            // UnknownSource.
            val sourceId = obj.optString(BookSource.KEY_SOURCE_ID)
            val sourceName = obj.optString(BookSource.KEY_SOURCE_NAME)
            // Known ids map to their singleton sources. Any other id keeps both its id and name,
            // so sourceId "abc" gives ThirdPartySource("abc", sourceName).
            return when (sourceId) {
                BookSource.SOURCE_ID_EXAMPLE_BOOK -> BookSource.ExampleBook
                BookSource.SOURCE_ID_OPEN_LIBRARY -> BookSource.OpenLibrarySource
                BookSource.SOURCE_ID_CLASSIC_LIBRARY -> BookSource.ClassicLibrarySource
                BookSource.SOURCE_ID_USER_IMPORT -> BookSource.UserImport
                BookSource.SOURCE_ID_UNKNOWN_SOURCE, "" -> BookSource.UnknownSource
                // An online source with no stored name gets SOURCE_NAME_ONLINE. Its bookSourceId
                // is passed on exactly as optString returns it.
                BookSource.SOURCE_ID_ONLINE -> BookSource.OnlineSource(
                    obj.optString(BookSource.KEY_BOOK_SOURCE_ID),
                    sourceName.ifEmpty { BookSource.SOURCE_NAME_ONLINE },
                )
                else -> BookSource.ThirdPartySource(sourceId, sourceName)
            }
        }
    }
}
