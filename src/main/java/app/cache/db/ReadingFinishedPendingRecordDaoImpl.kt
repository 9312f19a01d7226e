/*
 * Implements the pending-record DAO in the style of Room's generated code. An insertion adapter
 * and three shared DELETE statements are built once per instance and reused. getAll reads two
 * string columns with no bound arguments, and every write runs in its own transaction through
 * CoroutinesRoom.execute. runDelete binds its string arguments to a shared statement in order, so
 * callers must pass them in the order of the ? placeholders.
 */
package app.cache.db

import androidx.room.util.query as roomQuery
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.CoroutinesRoom
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement
import com.solviria.data.db.entity.ReadingFinishedPendingRecordEntity
import java.util.concurrent.Callable

/**
 * Room implementation of [ReadingFinishedPendingRecordDao] over the table that
 * ReadinDatabase_Impl creates (`day`, `bookId`, primary key on both).
 */
class ReadingFinishedPendingRecordDaoImpl(private val __db: RoomDatabase) : ReadingFinishedPendingRecordDao {
    /**
     * Writes each record with INSERT OR REPLACE, so adding the same (day, bookId) pair again still
     * leaves a single row.
     */
    private val __insertionAdapterOfReadingFinishedPendingRecordEntity =
        object : EntityInsertionAdapter<ReadingFinishedPendingRecordEntity>(__db) {
            override fun createQuery(): String =
                "INSERT OR REPLACE INTO `reading_finished_pending_record` (`day`,`bookId`) VALUES (?,?)"

            // Bind positions 1 and 2 follow the column list (day, bookId) in createQuery.
            override fun bind(statement: SupportSQLiteStatement, entity: ReadingFinishedPendingRecordEntity) {
                statement.bindString(1, entity.day)
                statement.bindString(2, entity.bookId)
            }
        }

    /**
     * A SharedSQLiteStatement lets repeated deletes reuse one compiled statement. runDelete
     * borrows it with acquire and hands it back with release.
     */
    private val __preparedStmtOfDeleteByDayAndBook = object : SharedSQLiteStatement(__db) {
        override fun createQuery(): String = "DELETE FROM reading_finished_pending_record WHERE day = ? AND bookId = ?"
    }

    private val __preparedStmtOfDeleteByBookId = object : SharedSQLiteStatement(__db) {
        override fun createQuery(): String = "DELETE FROM reading_finished_pending_record WHERE bookId = ?"
    }

    private val __preparedStmtOfDeleteAll = object : SharedSQLiteStatement(__db) {
        override fun createQuery(): String = "DELETE FROM reading_finished_pending_record"
    }

    override suspend fun getAll(): List<ReadingFinishedPendingRecordEntity> {
        // The query has no arguments, hence 0 bind slots.
        val _statement = RoomSQLiteQuery.acquire("SELECT * FROM reading_finished_pending_record ORDER BY day ASC", 0)
        // false marks a read, so no transaction is opened. The cancellation signal lets a
        // cancelled coroutine abort the query.
        return CoroutinesRoom.execute(__db, false, createCancellationSignal(), Callable {
            val _cursor = roomQuery(__db, _statement, false, null)
            try {
                val _cursorIndexOfDay = getColumnIndexOrThrow(_cursor, "day")
                val _cursorIndexOfBookId = getColumnIndexOrThrow(_cursor, "bookId")
                // The list is pre-sized to the cursor's row count. Rows arrive in ascending order
                // of the day string.
                val _result = ArrayList<ReadingFinishedPendingRecordEntity>(_cursor.count)
                while (_cursor.moveToNext()) {
                    _result.add(ReadingFinishedPendingRecordEntity(_cursor.getString(_cursorIndexOfDay), _cursor.getString(_cursorIndexOfBookId)))
                }
                _result
            } finally {
                _cursor.close()
                // Releasing returns the query object to Room for reuse, so it happens once, only
                // after the cursor is closed.
                _statement.release()
            }
        })
    }

    /**
     * A single record goes through the batch path as a one-element list.
     */
    override suspend fun insert(record: ReadingFinishedPendingRecordEntity) = insertAll(listOf(record))

    override suspend fun insertAll(records: List<ReadingFinishedPendingRecordEntity>) {
        CoroutinesRoom.execute(__db, true, Callable {
            // The whole list shares one transaction, so an exception partway leaves none of the
            // records stored.
            __db.beginTransaction()
            try {
                __insertionAdapterOfReadingFinishedPendingRecordEntity.insert(records)
                __db.setTransactionSuccessful()
            } finally {
                __db.endTransaction()
            }
        })
    }

    override suspend fun deleteByDayAndBook(day: String, bookId: String) =
        runDelete(__preparedStmtOfDeleteByDayAndBook, day, bookId)

    override suspend fun deleteByBookId(bookId: String) = runDelete(__preparedStmtOfDeleteByBookId, bookId)

    override suspend fun deleteAll() = runDelete(__preparedStmtOfDeleteAll)

    // Binds the arguments in order, runs the shared DELETE statement in a transaction and hands it back.
    private suspend fun runDelete(statement: SharedSQLiteStatement, vararg args: String) {
        CoroutinesRoom.execute(__db, true, Callable {
            val _stmt = statement.acquire()
            // Bind indices are 1-based, so argument i goes to index i + 1. deleteByDayAndBook
            // passes day then bookId to match its WHERE clause.
            args.forEachIndexed { i, arg -> _stmt.bindString(i + 1, arg) }
            try {
                __db.beginTransaction()
                try {
                    _stmt.executeUpdateDelete()
                    __db.setTransactionSuccessful()
                } finally {
                    __db.endTransaction()
                }
            } finally {
                // The release sits in the outer finally, so the shared statement is handed back
                // even when the transaction throws.
                statement.release(_stmt)
            }
        })
    }

    companion object {
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
