/*
 * Stores and reads per-book state rows in the SQLite table html_book_state through Room, exposing
 * each operation as a Kotlin suspend function that Java calls with a Continuation. The constructor
 * builds one insertion adapter, one update adapter and three shared delete statements over the
 * same RoomDatabase. The write methods run these through CoroutinesRoom.execute inside an explicit
 * begin, setTransactionSuccessful, endTransaction block. The three read methods acquire a
 * RoomSQLiteQuery, bind their argument and map each cursor row column by column into a
 * nineteen-field RaldeVanStateEntity, using null for NULL in the nullable text columns. The column
 * order in the insert, update and read paths must stay in step with the entity constructor and
 * getters.
 */
package dao;

import app.cache.db.RaldeVanStateDao;
import androidx.room.util.CursorUtil;
import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;


import androidx.room.util.DBUtil;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.solviria.data.db.entity.RaldeVanStateEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements RaldeVanStateDao. An instance holds no row data of its own, only the database handle
 * and the statement builders created once in the constructor and reused across calls.
 */
public final class RaldeVanStateDaoImpl implements RaldeVanStateDao {
  /**
   * Shared by every adapter, statement and query here. The transactions that the write methods
   * begin on it wrap the adapter or statement work.
   */
  private final RoomDatabase database;

  /**
   * Builds and binds the nineteen-column INSERT OR REPLACE used by insert and insertAll.
   */
  private final EntityInsertionAdapter<RaldeVanStateEntity> insertionAdapter;

  /**
   * Builds and binds the full-row UPDATE keyed by book_id, used by update.
   */
  private final EntityDeletionOrUpdateAdapter<RaldeVanStateEntity> updateAdapter;

  /**
   * Reusable DELETE for one book_id. deleteByBookId acquires it, binds position 1 and releases it
   * after the transaction ends.
   */
  private final SharedSQLiteStatement deleteByBookIdStatement;

  /**
   * Reusable unconditional DELETE that empties html_book_state; used by deleteAll.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  /**
   * Reusable DELETE of state rows that have no matching row in the books table; used by clearAll.
   */
  private final SharedSQLiteStatement deleteOrphansStatement;

  /**
   * Runs no SQL itself. Each createQuery override supplies its text when Room needs to compile the
   * statement, and the anonymous subclasses capture the same database handle.
   */
  public RaldeVanStateDaoImpl(final RoomDatabase __db) {
    this.database = __db;
    // An anonymous subclass whose createQuery and bind together define the insert. Room's insert
    // methods call bind for each entity before executing the statement.
    this.insertionAdapter = new EntityInsertionAdapter<RaldeVanStateEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE makes a row that collides with an existing one on a uniqueness constraint
        // replace it instead of failing, so insert can overwrite a stored state. The nineteen
        // placeholders follow the column list, and bind fills them in that same order.
        return "INSERT OR REPLACE INTO `html_book_state` (`book_id`,`book_source_id`,`site_code`,`library`,`language`,`toc_url`,`first_chapter_url`,`current_chapter_url`,`current_chapter_title`,`suggest_json`,`suggest_fingerprint`,`tts_locator`,`player_status`,`online_status`,`last_read_at`,`toc_updated_at`,`chapter_cache_updated_at`,`tts_updated_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 19 from the entity getters. The position numbers must match the
      // column list above: for example, position 13 carries player_status and positions 15 to 19
      // carry the five long timestamps.
      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final RaldeVanStateEntity entity) {
        // book_id and book_source_id are bound with no null check, so the entity has to supply
        // non-null strings for both.
        statement.bindString(1, entity.getBookId());
        statement.bindString(2, entity.getBookSourceId());
        // Nullable text columns get an explicit SQL NULL when the getter returns null, instead of
        // passing null to bindString. The same pattern repeats for positions 4 to 12 and 14.
        if (entity.getSiteCode() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSiteCode());
        }
        if (entity.getLibrary() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLibrary());
        }
        if (entity.getLanguage() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLanguage());
        }
        if (entity.getTocUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getTocUrl());
        }
        if (entity.getFirstChapterUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getFirstChapterUrl());
        }
        if (entity.getCurrentChapterUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCurrentChapterUrl());
        }
        if (entity.getCurrentChapterTitle() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCurrentChapterTitle());
        }
        if (entity.getSuggestJson() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSuggestJson());
        }
        if (entity.getSuggestFingerprint() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getSuggestFingerprint());
        }
        if (entity.getTtsLocator() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getTtsLocator());
        }
        // player_status goes in through bindLong with no null branch, so the stored row always has
        // a numeric value here.
        statement.bindLong(13, entity.getPlayerStatus());
        if (entity.getOnlineStatus() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getOnlineStatus());
        }
        // The five timestamp columns are bound as longs with no null branch. Whatever the entity
        // holds, including zero, is written as is.
        statement.bindLong(15, entity.getLastReadAt());
        statement.bindLong(16, entity.getTocUpdatedAt());
        statement.bindLong(17, entity.getChapterCacheUpdatedAt());
        statement.bindLong(18, entity.getTtsUpdatedAt());
        statement.bindLong(19, entity.getUpdatedAt());
      }
    };
    // The adapter runs one statement per entity, which here is an UPDATE. handle reports the
    // number of rows changed, and update ignores that count.
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<RaldeVanStateEntity>(__db) {
      @Override
      protected String createQuery() {
        // OR ABORT makes a constraint violation fail the statement with an exception, which leaves
        // the enclosing transaction unmarked. The WHERE matches on book_id, so an entity whose
        // book_id is not in the table changes no rows and raises no error.
        return "UPDATE OR ABORT `html_book_state` SET `book_id` = ?,`book_source_id` = ?,`site_code` = ?,`library` = ?,`language` = ?,`toc_url` = ?,`first_chapter_url` = ?,`current_chapter_url` = ?,`current_chapter_title` = ?,`suggest_json` = ?,`suggest_fingerprint` = ?,`tts_locator` = ?,`player_status` = ?,`online_status` = ?,`last_read_at` = ?,`toc_updated_at` = ?,`chapter_cache_updated_at` = ?,`tts_updated_at` = ?,`updated_at` = ? WHERE `book_id` = ?";
      }

      // Binds positions 1 to 19 exactly as the insertion adapter does, then adds the WHERE key as
      // position 20.
      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final RaldeVanStateEntity entity) {
        statement.bindString(1, entity.getBookId());
        statement.bindString(2, entity.getBookSourceId());
        if (entity.getSiteCode() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getSiteCode());
        }
        if (entity.getLibrary() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getLibrary());
        }
        if (entity.getLanguage() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getLanguage());
        }
        if (entity.getTocUrl() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getTocUrl());
        }
        if (entity.getFirstChapterUrl() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getFirstChapterUrl());
        }
        if (entity.getCurrentChapterUrl() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.getCurrentChapterUrl());
        }
        if (entity.getCurrentChapterTitle() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.getCurrentChapterTitle());
        }
        if (entity.getSuggestJson() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.getSuggestJson());
        }
        if (entity.getSuggestFingerprint() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.getSuggestFingerprint());
        }
        if (entity.getTtsLocator() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getTtsLocator());
        }
        statement.bindLong(13, entity.getPlayerStatus());
        if (entity.getOnlineStatus() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getOnlineStatus());
        }
        statement.bindLong(15, entity.getLastReadAt());
        statement.bindLong(16, entity.getTocUpdatedAt());
        statement.bindLong(17, entity.getChapterCacheUpdatedAt());
        statement.bindLong(18, entity.getTtsUpdatedAt());
        statement.bindLong(19, entity.getUpdatedAt());
        // Position 20 is the WHERE argument. Position 1 writes the same book_id back, so the
        // matched row keeps its key. Passing a new book_id would match no row rather than rename
        // one.
        statement.bindString(20, entity.getBookId());
      }
    };
    // SharedSQLiteStatement hands out a compiled statement through acquire and takes it back
    // through release, so every acquire below is paired with a release in a finally.
    this.deleteByBookIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM html_book_state WHERE book_id = ?";
      }
    };
    // Same acquire and release contract as the per-book delete, with no placeholder to bind.
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // With no WHERE clause, every row of html_book_state is removed, including rows whose book
        // still exists in books.
        return "DELETE FROM html_book_state";
      }
    };
    // Same acquire and release contract. The subquery is evaluated per state row at execution
    // time.
    this.deleteOrphansStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The correlated subquery checks each state row against books.book_id. For example, with
        // books holding ids a and b and state rows for a and c, only the row for c is deleted.
        return "DELETE FROM html_book_state WHERE NOT EXISTS (SELECT 1 FROM books WHERE books.book_id = html_book_state.book_id)";
      }
    };
  }

  /**
   * Writes one state row. Passing true to CoroutinesRoom.execute runs the callable on Room's
   * transaction dispatcher. The returned Object is either the result or Kotlin's suspension
   * marker, as for any suspend function called from Java.
   */
  @Override
  public Object insert(final RaldeVanStateEntity state,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // beginTransaction is called before the try, so endTransaction in the finally runs only
        // after a transaction has actually been opened.
        database.beginTransaction();
        try {
          insertionAdapter.insert(state);
          // database.setTransactionSuccessful() is reached only when the adapter call returns without throwing;
          // database.endTransaction() in the finally runs either way.
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Writes a batch through the same INSERT OR REPLACE. The entities are executed in list order, so
   * within one list, a later entity that collides with an earlier one on a uniqueness constraint
   * replaces it.
   */
  @Override
  public Object insertAll(final List<RaldeVanStateEntity> states,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // All entities in the list go through one adapter call inside a single transaction, so a
          // throw partway leaves setTransactionSuccessful() unreached for the whole batch; an empty
          // list makes no rows change.
          insertionAdapter.insert(states);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Overwrites every column of the row whose book_id matches the entity. Unlike insert, it never
   * adds a row.
   */
  @Override
  public Object update(final RaldeVanStateEntity state,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        database.beginTransaction();
        try {
          // handle binds the entity and executes the UPDATE once. Its row count is dropped, so
          // callers cannot tell from this method whether a matching row existed.
          updateAdapter.handle(state);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Removes the state rows with the given book_id inside one write transaction. A bookId with no
   * match deletes nothing and completes normally.
   */
  @Override
  public Object deleteByBookId(final String bookId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is taken before the work and handed back in the outer finally, so
        // it is released even when the delete or database.endTransaction() throws.
        final SupportSQLiteStatement stmt = deleteByBookIdStatement.acquire();
        int _argIndex = 1;
        // bookId fills the single placeholder at position 1 of the acquired statement before the
        // transaction starts.
        stmt.bindString(_argIndex, bookId);
        try {
          database.beginTransaction();
          // The inner finally makes database.endTransaction() run on every path, including when stmt.executeUpdateDelete()
          // throws, before the statement is released.
          try {
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            database.endTransaction();
          }
        } finally {
          // Handing the statement back lets the next acquire on deleteByBookIdStatement reuse the
          // compiled statement.
          deleteByBookIdStatement.release(stmt);
        }
      }
    }, $completion);
  }

  /**
   * Empties html_book_state inside one write transaction. It uses the same acquire, transaction
   * and release nesting as deleteByBookId, but has no argument to bind.
   */
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement stmt = deleteAllStatement.acquire();
        try {
          database.beginTransaction();
          try {
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            database.endTransaction();
          }
        } finally {
          deleteAllStatement.release(stmt);
        }
      }
    }, $completion);
  }

  // Deletes states whose book no longer exists in the books table.
  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    // Rows whose book_id still appears in books are kept, so this does not empty the table the way
    // deleteAll does. The work runs in a write transaction with the statement released in the
    // outer finally.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement stmt = deleteOrphansStatement.acquire();
        try {
          database.beginTransaction();
          try {
            // executeUpdateDelete returns the number of removed rows, which is discarded here. A
            // table with no orphans removes nothing and still commits.
            stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            database.endTransaction();
          }
        } finally {
          deleteOrphansStatement.release(stmt);
        }
      }
    }, $completion);
  }

  /**
   * Looks up the state row for one book id and completes with null when no row matches.
   */
  @Override
  public Object getByBookId(final String bookId,
      final Continuation<? super RaldeVanStateEntity> $completion) {
    // LIMIT 1 keeps the result to at most one row, so the mapping below reads only the first
    // cursor position.
    final String _sql = "SELECT * FROM html_book_state WHERE book_id = ? LIMIT 1";
    // acquire returns a query object sized for one argument. _statement.release() in the finally
    // inside the callable gives it back, so the callable is built to run once per call of this
    // method.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, bookId);
    // The signal lets cancelling the calling coroutine also cancel the SQLite query that is
    // running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false selects Room's query dispatcher rather than the transaction one. If the
    // calling thread is already inside a Room transaction, the callable runs directly on it.
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<RaldeVanStateEntity>() {
      @Override
      public RaldeVanStateEntity call() throws Exception {
        // Here false asks for no in-memory copy of the cursor, and null passes no signal to the
        // query itself; cancellation goes through the signal given to CoroutinesRoom.execute.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Column positions are looked up by name once per query rather than assumed from SELECT
          // *. getColumnIndexOrThrow throws if one of these names is missing from the result set.
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfBookSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_source_id");
          final int _cursorIndexOfSiteCode = CursorUtil.getColumnIndexOrThrow(_cursor, "site_code");
          final int _cursorIndexOfLibrary = CursorUtil.getColumnIndexOrThrow(_cursor, "library");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfTocUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "toc_url");
          final int _cursorIndexOfFirstChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "first_chapter_url");
          final int _cursorIndexOfCurrentChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "current_chapter_url");
          final int _cursorIndexOfCurrentChapterTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "current_chapter_title");
          final int _cursorIndexOfSuggestJson = CursorUtil.getColumnIndexOrThrow(_cursor, "suggest_json");
          final int _cursorIndexOfSuggestFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "suggest_fingerprint");
          final int _cursorIndexOfTtsLocator = CursorUtil.getColumnIndexOrThrow(_cursor, "tts_locator");
          final int _cursorIndexOfPlayerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "player_status");
          final int _cursorIndexOfOnlineStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "online_status");
          final int _cursorIndexOfLastReadAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_at");
          final int _cursorIndexOfTocUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "toc_updated_at");
          final int _cursorIndexOfChapterCacheUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_cache_updated_at");
          final int _cursorIndexOfTtsUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "tts_updated_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final RaldeVanStateEntity _result;
          // moveToFirst returns false on an empty result, which is how a missing book id becomes a
          // null result rather than an exception.
          if (_cursor.moveToFirst()) {
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final String _tmpBookSourceId;
            _tmpBookSourceId = _cursor.getString(_cursorIndexOfBookSourceId);
            final String _tmpSiteCode;
            // Each nullable text column is checked with isNull and mapped to Java null. The two id
            // columns above are read with getString directly.
            if (_cursor.isNull(_cursorIndexOfSiteCode)) {
              _tmpSiteCode = null;
            } else {
              _tmpSiteCode = _cursor.getString(_cursorIndexOfSiteCode);
            }
            final String _tmpLibrary;
            if (_cursor.isNull(_cursorIndexOfLibrary)) {
              _tmpLibrary = null;
            } else {
              _tmpLibrary = _cursor.getString(_cursorIndexOfLibrary);
            }
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final String _tmpTocUrl;
            if (_cursor.isNull(_cursorIndexOfTocUrl)) {
              _tmpTocUrl = null;
            } else {
              _tmpTocUrl = _cursor.getString(_cursorIndexOfTocUrl);
            }
            final String _tmpFirstChapterUrl;
            if (_cursor.isNull(_cursorIndexOfFirstChapterUrl)) {
              _tmpFirstChapterUrl = null;
            } else {
              _tmpFirstChapterUrl = _cursor.getString(_cursorIndexOfFirstChapterUrl);
            }
            final String _tmpCurrentChapterUrl;
            if (_cursor.isNull(_cursorIndexOfCurrentChapterUrl)) {
              _tmpCurrentChapterUrl = null;
            } else {
              _tmpCurrentChapterUrl = _cursor.getString(_cursorIndexOfCurrentChapterUrl);
            }
            final String _tmpCurrentChapterTitle;
            if (_cursor.isNull(_cursorIndexOfCurrentChapterTitle)) {
              _tmpCurrentChapterTitle = null;
            } else {
              _tmpCurrentChapterTitle = _cursor.getString(_cursorIndexOfCurrentChapterTitle);
            }
            final String _tmpSuggestJson;
            if (_cursor.isNull(_cursorIndexOfSuggestJson)) {
              _tmpSuggestJson = null;
            } else {
              _tmpSuggestJson = _cursor.getString(_cursorIndexOfSuggestJson);
            }
            final String _tmpSuggestFingerprint;
            if (_cursor.isNull(_cursorIndexOfSuggestFingerprint)) {
              _tmpSuggestFingerprint = null;
            } else {
              _tmpSuggestFingerprint = _cursor.getString(_cursorIndexOfSuggestFingerprint);
            }
            final String _tmpTtsLocator;
            if (_cursor.isNull(_cursorIndexOfTtsLocator)) {
              _tmpTtsLocator = null;
            } else {
              _tmpTtsLocator = _cursor.getString(_cursorIndexOfTtsLocator);
            }
            final int _tmpPlayerStatus;
            // player_status is read with getInt to match the int constructor argument it feeds.
            _tmpPlayerStatus = _cursor.getInt(_cursorIndexOfPlayerStatus);
            final String _tmpOnlineStatus;
            if (_cursor.isNull(_cursorIndexOfOnlineStatus)) {
              _tmpOnlineStatus = null;
            } else {
              _tmpOnlineStatus = _cursor.getString(_cursorIndexOfOnlineStatus);
            }
            final long _tmpLastReadAt;
            // The timestamp columns are read as longs with no null check, mirroring how they are
            // bound on write.
            _tmpLastReadAt = _cursor.getLong(_cursorIndexOfLastReadAt);
            final long _tmpTocUpdatedAt;
            _tmpTocUpdatedAt = _cursor.getLong(_cursorIndexOfTocUpdatedAt);
            final long _tmpChapterCacheUpdatedAt;
            _tmpChapterCacheUpdatedAt = _cursor.getLong(_cursorIndexOfChapterCacheUpdatedAt);
            final long _tmpTtsUpdatedAt;
            _tmpTtsUpdatedAt = _cursor.getLong(_cursorIndexOfTtsUpdatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // The arguments follow the same nineteen-column order as the bind methods. Reordering
            // the entity constructor would swap values of the same type with no error here, such
            // as the five long timestamps.
            _result = new RaldeVanStateEntity(_tmpBookId,_tmpBookSourceId,_tmpSiteCode,_tmpLibrary,_tmpLanguage,_tmpTocUrl,_tmpFirstChapterUrl,_tmpCurrentChapterUrl,_tmpCurrentChapterTitle,_tmpSuggestJson,_tmpSuggestFingerprint,_tmpTtsLocator,_tmpPlayerStatus,_tmpOnlineStatus,_tmpLastReadAt,_tmpTocUpdatedAt,_tmpChapterCacheUpdatedAt,_tmpTtsUpdatedAt,_tmpUpdatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and releasing the query object happen in the finally, so they also
          // run when a column lookup or a mapping step throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * The same lookup as getByBookId, but keyed on book_source_id; it completes with null when no
   * row matches.
   */
  @Override
  public Object getByBookSourceId(final String bookSourceId,
      final Continuation<? super RaldeVanStateEntity> $completion) {
    // With LIMIT 1 and no ORDER BY, SQL does not fix which row is returned when several rows share
    // one book_source_id.
    final String _sql = "SELECT * FROM html_book_state WHERE book_source_id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, bookSourceId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Runs as a non-transactional read with its own cancellation signal, like getByBookId.
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<RaldeVanStateEntity>() {
      @Override
      public RaldeVanStateEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfBookSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_source_id");
          final int _cursorIndexOfSiteCode = CursorUtil.getColumnIndexOrThrow(_cursor, "site_code");
          final int _cursorIndexOfLibrary = CursorUtil.getColumnIndexOrThrow(_cursor, "library");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfTocUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "toc_url");
          final int _cursorIndexOfFirstChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "first_chapter_url");
          final int _cursorIndexOfCurrentChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "current_chapter_url");
          final int _cursorIndexOfCurrentChapterTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "current_chapter_title");
          final int _cursorIndexOfSuggestJson = CursorUtil.getColumnIndexOrThrow(_cursor, "suggest_json");
          final int _cursorIndexOfSuggestFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "suggest_fingerprint");
          final int _cursorIndexOfTtsLocator = CursorUtil.getColumnIndexOrThrow(_cursor, "tts_locator");
          final int _cursorIndexOfPlayerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "player_status");
          final int _cursorIndexOfOnlineStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "online_status");
          final int _cursorIndexOfLastReadAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_at");
          final int _cursorIndexOfTocUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "toc_updated_at");
          final int _cursorIndexOfChapterCacheUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_cache_updated_at");
          final int _cursorIndexOfTtsUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "tts_updated_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          final RaldeVanStateEntity _result;
          // From here to the constructor call, the row mapping matches getByBookId field for
          // field. A column change has to be made here, there and in getAll.
          if (_cursor.moveToFirst()) {
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final String _tmpBookSourceId;
            _tmpBookSourceId = _cursor.getString(_cursorIndexOfBookSourceId);
            final String _tmpSiteCode;
            if (_cursor.isNull(_cursorIndexOfSiteCode)) {
              _tmpSiteCode = null;
            } else {
              _tmpSiteCode = _cursor.getString(_cursorIndexOfSiteCode);
            }
            final String _tmpLibrary;
            if (_cursor.isNull(_cursorIndexOfLibrary)) {
              _tmpLibrary = null;
            } else {
              _tmpLibrary = _cursor.getString(_cursorIndexOfLibrary);
            }
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final String _tmpTocUrl;
            if (_cursor.isNull(_cursorIndexOfTocUrl)) {
              _tmpTocUrl = null;
            } else {
              _tmpTocUrl = _cursor.getString(_cursorIndexOfTocUrl);
            }
            final String _tmpFirstChapterUrl;
            if (_cursor.isNull(_cursorIndexOfFirstChapterUrl)) {
              _tmpFirstChapterUrl = null;
            } else {
              _tmpFirstChapterUrl = _cursor.getString(_cursorIndexOfFirstChapterUrl);
            }
            final String _tmpCurrentChapterUrl;
            if (_cursor.isNull(_cursorIndexOfCurrentChapterUrl)) {
              _tmpCurrentChapterUrl = null;
            } else {
              _tmpCurrentChapterUrl = _cursor.getString(_cursorIndexOfCurrentChapterUrl);
            }
            final String _tmpCurrentChapterTitle;
            if (_cursor.isNull(_cursorIndexOfCurrentChapterTitle)) {
              _tmpCurrentChapterTitle = null;
            } else {
              _tmpCurrentChapterTitle = _cursor.getString(_cursorIndexOfCurrentChapterTitle);
            }
            final String _tmpSuggestJson;
            if (_cursor.isNull(_cursorIndexOfSuggestJson)) {
              _tmpSuggestJson = null;
            } else {
              _tmpSuggestJson = _cursor.getString(_cursorIndexOfSuggestJson);
            }
            final String _tmpSuggestFingerprint;
            if (_cursor.isNull(_cursorIndexOfSuggestFingerprint)) {
              _tmpSuggestFingerprint = null;
            } else {
              _tmpSuggestFingerprint = _cursor.getString(_cursorIndexOfSuggestFingerprint);
            }
            final String _tmpTtsLocator;
            if (_cursor.isNull(_cursorIndexOfTtsLocator)) {
              _tmpTtsLocator = null;
            } else {
              _tmpTtsLocator = _cursor.getString(_cursorIndexOfTtsLocator);
            }
            final int _tmpPlayerStatus;
            _tmpPlayerStatus = _cursor.getInt(_cursorIndexOfPlayerStatus);
            final String _tmpOnlineStatus;
            if (_cursor.isNull(_cursorIndexOfOnlineStatus)) {
              _tmpOnlineStatus = null;
            } else {
              _tmpOnlineStatus = _cursor.getString(_cursorIndexOfOnlineStatus);
            }
            final long _tmpLastReadAt;
            _tmpLastReadAt = _cursor.getLong(_cursorIndexOfLastReadAt);
            final long _tmpTocUpdatedAt;
            _tmpTocUpdatedAt = _cursor.getLong(_cursorIndexOfTocUpdatedAt);
            final long _tmpChapterCacheUpdatedAt;
            _tmpChapterCacheUpdatedAt = _cursor.getLong(_cursorIndexOfChapterCacheUpdatedAt);
            final long _tmpTtsUpdatedAt;
            _tmpTtsUpdatedAt = _cursor.getLong(_cursorIndexOfTtsUpdatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            _result = new RaldeVanStateEntity(_tmpBookId,_tmpBookSourceId,_tmpSiteCode,_tmpLibrary,_tmpLanguage,_tmpTocUrl,_tmpFirstChapterUrl,_tmpCurrentChapterUrl,_tmpCurrentChapterTitle,_tmpSuggestJson,_tmpSuggestFingerprint,_tmpTtsLocator,_tmpPlayerStatus,_tmpOnlineStatus,_tmpLastReadAt,_tmpTocUpdatedAt,_tmpChapterCacheUpdatedAt,_tmpTtsUpdatedAt,_tmpUpdatedAt);
          } else {
            // A book_source_id with no matching row yields null.
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Loads every state row. An empty table completes with an empty list, never null.
   */
  @Override
  public Object getAll(final Continuation<? super List<RaldeVanStateEntity>> $completion) {
    final String _sql = "SELECT * FROM html_book_state";
    // Zero bind arguments, since the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // A non-transactional read with a cancellation signal, like the two single-row lookups.
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<RaldeVanStateEntity>>() {
      @Override
      public List<RaldeVanStateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfBookSourceId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_source_id");
          final int _cursorIndexOfSiteCode = CursorUtil.getColumnIndexOrThrow(_cursor, "site_code");
          final int _cursorIndexOfLibrary = CursorUtil.getColumnIndexOrThrow(_cursor, "library");
          final int _cursorIndexOfLanguage = CursorUtil.getColumnIndexOrThrow(_cursor, "language");
          final int _cursorIndexOfTocUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "toc_url");
          final int _cursorIndexOfFirstChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "first_chapter_url");
          final int _cursorIndexOfCurrentChapterUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "current_chapter_url");
          final int _cursorIndexOfCurrentChapterTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "current_chapter_title");
          final int _cursorIndexOfSuggestJson = CursorUtil.getColumnIndexOrThrow(_cursor, "suggest_json");
          final int _cursorIndexOfSuggestFingerprint = CursorUtil.getColumnIndexOrThrow(_cursor, "suggest_fingerprint");
          final int _cursorIndexOfTtsLocator = CursorUtil.getColumnIndexOrThrow(_cursor, "tts_locator");
          final int _cursorIndexOfPlayerStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "player_status");
          final int _cursorIndexOfOnlineStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "online_status");
          final int _cursorIndexOfLastReadAt = CursorUtil.getColumnIndexOrThrow(_cursor, "last_read_at");
          final int _cursorIndexOfTocUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "toc_updated_at");
          final int _cursorIndexOfChapterCacheUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_cache_updated_at");
          final int _cursorIndexOfTtsUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "tts_updated_at");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updated_at");
          // getCount presizes the list to the row count. For example, a table of 3 rows gives
          // capacity 3 followed by three add calls.
          final List<RaldeVanStateEntity> _result = new ArrayList<RaldeVanStateEntity>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row once and the
          // loop body never runs for an empty result.
          while (_cursor.moveToNext()) {
            final RaldeVanStateEntity _item;
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final String _tmpBookSourceId;
            _tmpBookSourceId = _cursor.getString(_cursorIndexOfBookSourceId);
            final String _tmpSiteCode;
            if (_cursor.isNull(_cursorIndexOfSiteCode)) {
              _tmpSiteCode = null;
            } else {
              _tmpSiteCode = _cursor.getString(_cursorIndexOfSiteCode);
            }
            final String _tmpLibrary;
            if (_cursor.isNull(_cursorIndexOfLibrary)) {
              _tmpLibrary = null;
            } else {
              _tmpLibrary = _cursor.getString(_cursorIndexOfLibrary);
            }
            final String _tmpLanguage;
            if (_cursor.isNull(_cursorIndexOfLanguage)) {
              _tmpLanguage = null;
            } else {
              _tmpLanguage = _cursor.getString(_cursorIndexOfLanguage);
            }
            final String _tmpTocUrl;
            if (_cursor.isNull(_cursorIndexOfTocUrl)) {
              _tmpTocUrl = null;
            } else {
              _tmpTocUrl = _cursor.getString(_cursorIndexOfTocUrl);
            }
            final String _tmpFirstChapterUrl;
            if (_cursor.isNull(_cursorIndexOfFirstChapterUrl)) {
              _tmpFirstChapterUrl = null;
            } else {
              _tmpFirstChapterUrl = _cursor.getString(_cursorIndexOfFirstChapterUrl);
            }
            final String _tmpCurrentChapterUrl;
            if (_cursor.isNull(_cursorIndexOfCurrentChapterUrl)) {
              _tmpCurrentChapterUrl = null;
            } else {
              _tmpCurrentChapterUrl = _cursor.getString(_cursorIndexOfCurrentChapterUrl);
            }
            final String _tmpCurrentChapterTitle;
            if (_cursor.isNull(_cursorIndexOfCurrentChapterTitle)) {
              _tmpCurrentChapterTitle = null;
            } else {
              _tmpCurrentChapterTitle = _cursor.getString(_cursorIndexOfCurrentChapterTitle);
            }
            final String _tmpSuggestJson;
            if (_cursor.isNull(_cursorIndexOfSuggestJson)) {
              _tmpSuggestJson = null;
            } else {
              _tmpSuggestJson = _cursor.getString(_cursorIndexOfSuggestJson);
            }
            final String _tmpSuggestFingerprint;
            if (_cursor.isNull(_cursorIndexOfSuggestFingerprint)) {
              _tmpSuggestFingerprint = null;
            } else {
              _tmpSuggestFingerprint = _cursor.getString(_cursorIndexOfSuggestFingerprint);
            }
            final String _tmpTtsLocator;
            if (_cursor.isNull(_cursorIndexOfTtsLocator)) {
              _tmpTtsLocator = null;
            } else {
              _tmpTtsLocator = _cursor.getString(_cursorIndexOfTtsLocator);
            }
            final int _tmpPlayerStatus;
            _tmpPlayerStatus = _cursor.getInt(_cursorIndexOfPlayerStatus);
            final String _tmpOnlineStatus;
            if (_cursor.isNull(_cursorIndexOfOnlineStatus)) {
              _tmpOnlineStatus = null;
            } else {
              _tmpOnlineStatus = _cursor.getString(_cursorIndexOfOnlineStatus);
            }
            final long _tmpLastReadAt;
            _tmpLastReadAt = _cursor.getLong(_cursorIndexOfLastReadAt);
            final long _tmpTocUpdatedAt;
            _tmpTocUpdatedAt = _cursor.getLong(_cursorIndexOfTocUpdatedAt);
            final long _tmpChapterCacheUpdatedAt;
            _tmpChapterCacheUpdatedAt = _cursor.getLong(_cursorIndexOfChapterCacheUpdatedAt);
            final long _tmpTtsUpdatedAt;
            _tmpTtsUpdatedAt = _cursor.getLong(_cursorIndexOfTtsUpdatedAt);
            final long _tmpUpdatedAt;
            _tmpUpdatedAt = _cursor.getLong(_cursorIndexOfUpdatedAt);
            // Each row becomes a new entity, built in the same argument order as the single-row
            // readers.
            _item = new RaldeVanStateEntity(_tmpBookId,_tmpBookSourceId,_tmpSiteCode,_tmpLibrary,_tmpLanguage,_tmpTocUrl,_tmpFirstChapterUrl,_tmpCurrentChapterUrl,_tmpCurrentChapterTitle,_tmpSuggestJson,_tmpSuggestFingerprint,_tmpTtsLocator,_tmpPlayerStatus,_tmpOnlineStatus,_tmpLastReadAt,_tmpTocUpdatedAt,_tmpChapterCacheUpdatedAt,_tmpTtsUpdatedAt,_tmpUpdatedAt);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Returns an empty list because every column here is a String, int or long that binds and reads
   * without a type converter.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
