/*
 * Room data-access code for the html_book_chapter_cache table, which holds one cached chapter
 * payload per book id and chapter URL together with its title, schema version, optional
 * fingerprint, text length and two timestamps. Writes go through an insert-or-replace adapter or
 * through four reusable shared statements, plus one delete whose SQL is built per call; reads map
 * rows back into RaldeVanChapterCacheEntity objects. Every interface method hands its work to
 * CoroutinesRoom.execute with the caller's Continuation, so callers suspend while the query runs.
 * Each write wraps its statement in an explicit transaction, and each read releases its cursor and
 * pooled query when it finishes.
 */
package dao;

import app.cache.db.RaldeVanChapterCacheDao;
import androidx.room.util.CursorUtil;
import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solviria.data.db.entity.RaldeVanChapterCacheEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Each interface method returns Object because it is a Kotlin suspend function seen from Java: the
 * result comes back through the Continuation argument.
 */
public final class RaldeVanChapterCacheDaoImpl implements RaldeVanChapterCacheDao {
    /**
     * Shared by every statement and query below; each write begins and ends its transaction on
     * this instance.
     */
    private final RoomDatabase __db;

    /**
     * Used by insert and insertAll; its SQL is INSERT OR REPLACE, so when a new row breaks a
     * unique or primary key constraint SQLite removes the old row and the insert still succeeds.
     */
    private final EntityInsertionAdapter<RaldeVanChapterCacheEntity> __insertionAdapterOfRaldeVanChapterCacheEntity;

    /**
     * Reusable statement for clearAll and deleteAll; each use must pair acquire with release so
     * the next caller can take the same compiled statement.
     */
    private final SharedSQLiteStatement __preparedStmtOfClearAll;

    private final SharedSQLiteStatement __preparedStmtOfDeleteByBookId;

    /**
     * Reusable statement for deleteOrphans; it takes no parameters, so nothing is bound between
     * acquire and release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteOrphans;

    /**
     * Reusable statement for updateLastAccess; its three placeholders are rebound on every call.
     */
    private final SharedSQLiteStatement __preparedStmtOfUpdateLastAccess;

    /**
     * No type converters are needed because every column maps to a String, int or long.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Only the SQL for the adapter and the shared statements is supplied here; nothing runs
     * against the database until a DAO method is called.
     */
    public RaldeVanChapterCacheDaoImpl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfRaldeVanChapterCacheEntity = new EntityInsertionAdapter<RaldeVanChapterCacheEntity>(__db) {
            @Override
            protected String createQuery() {
                // The nine column names are listed in the same order as the bind indices 1 to 9
                // below, so reordering one side without the other would write values into the
                // wrong columns.
                return "INSERT OR REPLACE INTO `html_book_chapter_cache` (`book_id`,`chapter_url`,`chapter_title`,`payload_json`,`payload_schema_version`,`suggest_fingerprint`,`text_length`,`cached_at`,`last_access_at`) VALUES (?,?,?,?,?,?,?,?,?)";
            }

            @Override
            protected void bind(final SupportSQLiteStatement statement,
                    final RaldeVanChapterCacheEntity entity) {
                // Book id, URL, title and payload are bound with bindString directly, so the
                // entity must supply non-null values for them.
                statement.bindString(1, entity.getBookId());
                statement.bindString(2, entity.getChapterUrl());
                statement.bindString(3, entity.getChapterTitle());
                statement.bindString(4, entity.getPayloadJson());
                // The int schema version is widened to long for bindLong; the stored value is the
                // same.
                statement.bindLong(5, entity.getPayloadSchemaVersion());
                // The fingerprint is the one nullable field here, so SQL NULL is bound explicitly
                // rather than passing null to bindString.
                if (entity.getSuggestFingerprint() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, entity.getSuggestFingerprint());
                }
                statement.bindLong(7, entity.getTextLength());
                statement.bindLong(8, entity.getCachedAt());
                statement.bindLong(9, entity.getLastAccessAt());
            }
        };
        this.__preparedStmtOfUpdateLastAccess = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Only last_access_at changes; if no row matches the book id and URL, zero rows
                // are updated and no error is raised.
                return "UPDATE html_book_chapter_cache SET last_access_at = ? WHERE book_id = ? AND chapter_url = ?";
            }
        };
        this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM html_book_chapter_cache";
            }
        };
        this.__preparedStmtOfDeleteOrphans = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes cache rows whose book_id has no matching row in books: with books
                // holding only "a", cache rows for "a" stay and rows for "b" are deleted.
                return "DELETE FROM html_book_chapter_cache WHERE NOT EXISTS (SELECT 1 FROM books WHERE books.book_id = html_book_chapter_cache.book_id)";
            }
        };
        this.__preparedStmtOfDeleteByBookId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                // Removes every cached chapter of one book; an unknown book id simply deletes
                // nothing.
                return "DELETE FROM html_book_chapter_cache WHERE book_id = ?";
            }
        };
    }

    @Override
    public Object insert(final RaldeVanChapterCacheEntity entity,
            final Continuation<? super Unit> $completion) {
        // The true flag asks Room to run the callable as a transactional write; the explicit begin
        // and end inside still decide commit or rollback.
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    // If this insert throws, setTransactionSuccessful is skipped and
                    // endTransaction in the finally block rolls the write back.
                    __insertionAdapterOfRaldeVanChapterCacheEntity.insert(entity);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object insertAll(final List<RaldeVanChapterCacheEntity> entities,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                __db.beginTransaction();
                try {
                    // The whole list is written in one transaction, so a failure on any entity
                    // rolls back the entire batch; an empty list commits without writing anything.
                    __insertionAdapterOfRaldeVanChapterCacheEntity.insert(entities);
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object updateLastAccess(final String bookId, final String chapterUrl,
            final long lastAccessAt, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement is acquired and bound before the transaction starts; indices
                // follow the SQL: 1 is last_access_at, 2 is book_id, 3 is chapter_url.
                final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLastAccess.acquire();
                int _argIndex = 1;
                _stmt.bindLong(_argIndex, lastAccessAt);
                _argIndex = 2;
                _stmt.bindString(_argIndex, bookId);
                _argIndex = 3;
                _stmt.bindString(_argIndex, chapterUrl);
                // The outer try makes the release happen even when beginTransaction itself throws,
                // while the inner try ends the transaction.
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    // Returning the statement lets the next call reuse it; without this the shared
                    // instance would stay held by this call.
                    __preparedStmtOfUpdateLastAccess.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object clearAll(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // Deletes every row of the table in one statement under a transaction.
                final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfClearAll.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteAll(final Continuation<? super Unit> $completion) {
        // Same statement as clearAll: the interface names both.
        return clearAll($completion);
    }

    @Override
    public Object deleteOrphans(final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The orphan check runs against books at execution time, so rows are judged by
                // whatever books holds at that moment.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteOrphans.acquire();
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfDeleteOrphans.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteByBookId(final String bookId, final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The single placeholder is the book id; binding happens before the transaction
                // starts, as in the other shared-statement methods.
                final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByBookId.acquire();
                int _argIndex = 1;
                _stmt.bindString(_argIndex, bookId);
                try {
                    __db.beginTransaction();
                    try {
                        _stmt.executeUpdateDelete();
                        __db.setTransactionSuccessful();
                        return Unit.INSTANCE;
                    } finally {
                        __db.endTransaction();
                    }
                } finally {
                    __preparedStmtOfDeleteByBookId.release(_stmt);
                }
            }
        }, $completion);
    }

    @Override
    public Object deleteByUrls(final String bookId, final List<String> chapterUrls,
            final Continuation<? super Unit> $completion) {
        return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The SQL is built on every call because the number of placeholders depends on the
                // list size, so no shared statement can be used here.
                final StringBuilder _sb = StringUtil.newStringBuilder();
                _sb.append("DELETE FROM html_book_chapter_cache WHERE book_id = ");
                _sb.append("?");
                _sb.append(" AND chapter_url IN (");
                // For three URLs the text becomes "... WHERE book_id = ? AND chapter_url IN
                // (?,?,?)"; an empty list yields "IN ()", which SQLite accepts as always false, so
                // nothing is deleted.
                final int _inputSize = chapterUrls.size();
                StringUtil.appendPlaceholders(_sb, _inputSize);
                _sb.append(")");
                final String _sql = _sb.toString();
                // Compiled fresh for this call, unlike the shared statements above.
                final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
                // Index 1 is always the book id; the URLs take indices 2 onward, so with three
                // URLs they land at 2, 3 and 4.
                int _argIndex = 1;
                _stmt.bindString(_argIndex, bookId);
                _argIndex = 2;
                // URLs are bound in list order; a duplicate URL is bound twice and has no extra
                // effect on which rows match.
                for (final String _item : chapterUrls) {
                    _stmt.bindString(_argIndex, _item);
                    _argIndex++;
                }
                // Only the delete runs inside the transaction; building and binding the SQL happen
                // before it begins.
                __db.beginTransaction();
                try {
                    _stmt.executeUpdateDelete();
                    __db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    __db.endTransaction();
                }
            }
        }, $completion);
    }

    @Override
    public Object getByBookIdAndUrl(final String bookId, final String chapterUrl,
            final Continuation<? super RaldeVanChapterCacheEntity> $completion) {
        // LIMIT 1 keeps at most one row even if more than one matches the book id and URL.
        final String _sql = "SELECT * FROM html_book_chapter_cache WHERE book_id = ? AND chapter_url = ? LIMIT 1";
        // The pooled query is acquired with room for exactly two arguments, matching the two
        // placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
        int _argIndex = 1;
        _statement.bindString(_argIndex, bookId);
        _argIndex = 2;
        _statement.bindString(_argIndex, chapterUrl);
        // The signal is passed to CoroutinesRoom.execute so cancelling the calling coroutine can
        // abort the running query.
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        // The false flag marks this as a read that does not need a transaction.
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<RaldeVanChapterCacheEntity>() {
            @Override
            public RaldeVanChapterCacheEntity call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    // Column positions are looked up once before reading rows; a missing column
                    // throws here instead of returning wrong data.
                    final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
                    final int _cursorIndexOfChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_url");
                    final int _cursorIndexOfChapterTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_title");
                    final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
                    final int _cursorIndexOfPayloadSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_schema_version");
                    final int _cursorIndexOfSuggestFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "suggest_fingerprint");
                    final int _cursorIndexOfTextLength = CursorUtil.getColumnIndexOrThrow(_cursor, "text_length");
                    final int _cursorIndexOfCachedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_at");
                    final int _cursorIndexOfLastAccessAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_access_at");
                    final RaldeVanChapterCacheEntity _result;
                    // When no row matches, moveToFirst returns false and the method returns null,
                    // so callers must handle a missing chapter.
                    if (_cursor.moveToFirst()) {
                        final String _tmpBookId;
                        _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
                        final String _tmpChapterUrl;
                        _tmpChapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
                        final String _tmpChapterTitle;
                        _tmpChapterTitle = _cursor.getString(_cursorIndexOfChapterTitle);
                        final String _tmpPayloadJson;
                        _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
                        final int _tmpPayloadSchemaVersion;
                        _tmpPayloadSchemaVersion = _cursor.getInt(_cursorIndexOfPayloadSchemaVersion);
                        final String _tmpSuggestFingerprint;
                        // The isNull check keeps a stored NULL fingerprint as Java null instead of
                        // reading it as a string.
                        if (_cursor.isNull(_cursorIndexOfSuggestFingerprint)) {
                            _tmpSuggestFingerprint = null;
                        } else {
                            _tmpSuggestFingerprint = _cursor.getString(_cursorIndexOfSuggestFingerprint);
                        }
                        final int _tmpTextLength;
                        _tmpTextLength = _cursor.getInt(_cursorIndexOfTextLength);
                        final long _tmpCachedAt;
                        _tmpCachedAt = _cursor.getLong(_cursorIndexOfCachedAt);
                        final long _tmpLastAccessAt;
                        _tmpLastAccessAt = _cursor.getLong(_cursorIndexOfLastAccessAt);
                        // Constructor arguments follow the same nine-column order used by the
                        // insert adapter.
                        _result = new RaldeVanChapterCacheEntity(_tmpBookId,_tmpChapterUrl,_tmpChapterTitle,_tmpPayloadJson,_tmpPayloadSchemaVersion,_tmpSuggestFingerprint,_tmpTextLength,_tmpCachedAt,_tmpLastAccessAt);
                    } else {
                        _result = null;
                    }
                    return _result;
                } finally {
                    // Closing the cursor and releasing the pooled query in finally happens both on
                    // success and when mapping throws.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getAllByBookId(final String bookId,
            final Continuation<? super List<RaldeVanChapterCacheEntity>> $completion) {
        // Rows come back with the most recently accessed chapter first, using the value last
        // written by updateLastAccess or insert.
        final String _sql = "SELECT * FROM html_book_chapter_cache WHERE book_id = ? ORDER BY last_access_at DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindString(_argIndex, bookId);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RaldeVanChapterCacheEntity>>() {
            @Override
            public List<RaldeVanChapterCacheEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
                    final int _cursorIndexOfChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_url");
                    final int _cursorIndexOfChapterTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_title");
                    final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
                    final int _cursorIndexOfPayloadSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_schema_version");
                    final int _cursorIndexOfSuggestFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "suggest_fingerprint");
                    final int _cursorIndexOfTextLength = CursorUtil.getColumnIndexOrThrow(_cursor, "text_length");
                    final int _cursorIndexOfCachedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_at");
                    final int _cursorIndexOfLastAccessAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_access_at");
                    // The list is sized from the cursor's row count so adding rows does not grow
                    // it repeatedly.
                    final List<RaldeVanChapterCacheEntity> _result = new ArrayList<RaldeVanChapterCacheEntity>(_cursor.getCount());
                    // The cursor starts before the first row, so moveToNext visits every row; with
                    // no rows the loop is skipped and an empty list, not null, is returned.
                    while (_cursor.moveToNext()) {
                        final RaldeVanChapterCacheEntity _item;
                        final String _tmpBookId;
                        _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
                        final String _tmpChapterUrl;
                        _tmpChapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
                        final String _tmpChapterTitle;
                        _tmpChapterTitle = _cursor.getString(_cursorIndexOfChapterTitle);
                        final String _tmpPayloadJson;
                        _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
                        final int _tmpPayloadSchemaVersion;
                        _tmpPayloadSchemaVersion = _cursor.getInt(_cursorIndexOfPayloadSchemaVersion);
                        final String _tmpSuggestFingerprint;
                        if (_cursor.isNull(_cursorIndexOfSuggestFingerprint)) {
                            _tmpSuggestFingerprint = null;
                        } else {
                            _tmpSuggestFingerprint = _cursor.getString(_cursorIndexOfSuggestFingerprint);
                        }
                        final int _tmpTextLength;
                        _tmpTextLength = _cursor.getInt(_cursorIndexOfTextLength);
                        final long _tmpCachedAt;
                        _tmpCachedAt = _cursor.getLong(_cursorIndexOfCachedAt);
                        final long _tmpLastAccessAt;
                        _tmpLastAccessAt = _cursor.getLong(_cursorIndexOfLastAccessAt);
                        _item = new RaldeVanChapterCacheEntity(_tmpBookId,_tmpChapterUrl,_tmpChapterTitle,_tmpPayloadJson,_tmpPayloadSchemaVersion,_tmpSuggestFingerprint,_tmpTextLength,_tmpCachedAt,_tmpLastAccessAt);
                        // Rows are added in cursor order, so the list keeps the descending
                        // last_access_at order from the SQL.
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Both the cursor and the pooled query are given back in finally, so the query
                    // can be reused by a later call.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }

    @Override
    public Object getAll(final Continuation<? super List<RaldeVanChapterCacheEntity>> $completion) {
        // No WHERE or ORDER BY, so every row in the table is returned in whatever order SQLite
        // yields.
        final String _sql = "SELECT * FROM html_book_chapter_cache";
        // Zero arguments are reserved because the SQL has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
        return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<RaldeVanChapterCacheEntity>>() {
            @Override
            public List<RaldeVanChapterCacheEntity> call() throws Exception {
                final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
                try {
                    final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
                    final int _cursorIndexOfChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_url");
                    final int _cursorIndexOfChapterTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_title");
                    final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
                    final int _cursorIndexOfPayloadSchemaVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_schema_version");
                    final int _cursorIndexOfSuggestFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "suggest_fingerprint");
                    final int _cursorIndexOfTextLength = CursorUtil.getColumnIndexOrThrow(_cursor, "text_length");
                    final int _cursorIndexOfCachedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "cached_at");
                    final int _cursorIndexOfLastAccessAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_access_at");
                    // Presized from getCount, the same as getAllByBookId; an empty table gives an
                    // empty list.
                    final List<RaldeVanChapterCacheEntity> _result = new ArrayList<RaldeVanChapterCacheEntity>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final RaldeVanChapterCacheEntity _item;
                        final String _tmpBookId;
                        _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
                        final String _tmpChapterUrl;
                        _tmpChapterUrl = _cursor.getString(_cursorIndexOfChapterUrl);
                        final String _tmpChapterTitle;
                        _tmpChapterTitle = _cursor.getString(_cursorIndexOfChapterTitle);
                        final String _tmpPayloadJson;
                        _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
                        final int _tmpPayloadSchemaVersion;
                        _tmpPayloadSchemaVersion = _cursor.getInt(_cursorIndexOfPayloadSchemaVersion);
                        final String _tmpSuggestFingerprint;
                        // NULL fingerprints stay null here as in the other readers, so all three
                        // methods build entities the same way.
                        if (_cursor.isNull(_cursorIndexOfSuggestFingerprint)) {
                            _tmpSuggestFingerprint = null;
                        } else {
                            _tmpSuggestFingerprint = _cursor.getString(_cursorIndexOfSuggestFingerprint);
                        }
                        final int _tmpTextLength;
                        _tmpTextLength = _cursor.getInt(_cursorIndexOfTextLength);
                        final long _tmpCachedAt;
                        _tmpCachedAt = _cursor.getLong(_cursorIndexOfCachedAt);
                        final long _tmpLastAccessAt;
                        _tmpLastAccessAt = _cursor.getLong(_cursorIndexOfLastAccessAt);
                        _item = new RaldeVanChapterCacheEntity(_tmpBookId,_tmpChapterUrl,_tmpChapterTitle,_tmpPayloadJson,_tmpPayloadSchemaVersion,_tmpSuggestFingerprint,_tmpTextLength,_tmpCachedAt,_tmpLastAccessAt);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Releasing in finally lets the pooled query be reused even when mapping a row
                    // throws.
                    _cursor.close();
                    _statement.release();
                }
            }
        }, $completion);
    }
}
