package app.cache.db

import androidx.room.util.query as roomQuery
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.sqlite.db.SupportSQLiteProgram
import java.util.concurrent.Callable

/*
 * Shared steps of the hand-written DAO implementations of ReadinDatabase (BookDaoImpl,
 * NoteDaoImpl, LibraryGroupDaoImpl, RaldeVanTocDaoImpl): the same acquire / bind / query / release
 * sequence the generated *_Impl classes spell out per method. Values always go in as bound
 * arguments, never into the SQL text.
 */

/** Binds [args] to the ? placeholders in order: null, String, Boolean (1/0), Int/Long, Double. */
internal fun SupportSQLiteProgram.bindArgs(args: List<Any?>) {
    args.forEachIndexed { i, arg ->
        val index = i + 1
        when (arg) {
            null -> bindNull(index)
            is String -> bindString(index, arg)
            is Boolean -> bindLong(index, if (arg) 1L else 0L)
            is Int -> bindLong(index, arg.toLong())
            is Long -> bindLong(index, arg)
            is Double -> bindDouble(index, arg)
            else -> bindString(index, arg.toString())
        }
    }
}

/** "?,?,?" for an IN (...) list of [count] values. */
internal fun placeholders(count: Int): String = List(count) { "?" }.joinToString(",")

/** Runs a SELECT off the main thread and maps every row with [read]. */
internal suspend fun <T> RoomDatabase.queryList(sql: String, args: List<Any?> = emptyList(), read: (Cursor) -> T): List<T> {
    val _statement = RoomSQLiteQuery.acquire(sql, args.size)
    _statement.bindArgs(args)
    return CoroutinesRoom.execute(this, false, createCancellationSignal(), Callable {
        val _cursor = roomQuery(this, _statement, false, null)
        try {
            val _result = ArrayList<T>(_cursor.count)
            while (_cursor.moveToNext()) _result.add(read(_cursor))
            _result
        } finally {
            _cursor.close()
            _statement.release()
        }
    })
}

/** Runs an INSERT / UPDATE / DELETE statement in a transaction and returns the rows it changed. */
internal suspend fun RoomDatabase.execWrite(sql: String, args: List<Any?> = emptyList()): Int =
    CoroutinesRoom.execute(this, true, Callable {
        val _stmt = compileStatement(sql)
        _stmt.bindArgs(args)
        beginTransaction()
        try {
            val changed = _stmt.executeUpdateDelete()
            setTransactionSuccessful()
            changed
        } finally {
            endTransaction()
            _stmt.close()
        }
    })

/**
 * Runs the INSERT [sql] once per entry of [rows] (each its bound arguments), all in one transaction
 * off the main thread; the compiled statement is closed afterwards.
 */
internal suspend fun RoomDatabase.insertEach(sql: String, rows: List<List<Any?>>) {
    CoroutinesRoom.execute(this, true, Callable {
        val _stmt = compileStatement(sql)
        beginTransaction()
        try {
            for (args in rows) {
                _stmt.clearBindings()
                _stmt.bindArgs(args)
                _stmt.executeInsert()
            }
            setTransactionSuccessful()
        } finally {
            endTransaction()
            _stmt.close()
        }
    })
}

internal fun Cursor.stringOrNull(column: String): String? =
    getColumnIndexOrThrow(column).let { if (isNull(it)) null else getString(it) }

internal fun Cursor.string(column: String): String = getString(getColumnIndexOrThrow(column))
internal fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))
internal fun Cursor.int(column: String): Int = getInt(getColumnIndexOrThrow(column))
internal fun Cursor.intOrNull(column: String): Int? =
    getColumnIndexOrThrow(column).let { if (isNull(it)) null else getInt(it) }
