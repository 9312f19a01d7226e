/*
 * Stores and reads bookmark rows in the SQLite table bookmarks through Room, with each operation
 * taking a Continuation and handing a Callable to CoroutinesRoom.execute. The write methods pass
 * the transaction flag as true and wrap their statement in beginTransaction,
 * setTransactionSuccessful and endTransaction, so a thrown exception leaves the table unchanged.
 * The read methods bind their arguments into a pooled RoomSQLiteQuery, walk a Cursor and rebuild
 * BookmarkEntity objects column by column, turning SQL NULL into Java null for the optional
 * fields. The insert and update adapters and the two shared delete statements are built once in
 * the constructor against the same RoomDatabase and reused across calls.
 */
package app.cache.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solviria.data.db.entity.BookmarkEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Implements BookmarkDao over one RoomDatabase and holds no state besides the database handle and
 * the adapters and statement holders set in the constructor.
 */
public final class BookmarkDao_Impl implements BookmarkDao {
  /**
   * Database every method runs against; the adapters and shared statements below are bound to this
   * same instance, so they cannot serve another database.
   */
  private final RoomDatabase database;

  /**
   * Writes whole entities with INSERT OR REPLACE; used by both insert and insertAll.
   */
  private final EntityInsertionAdapter<BookmarkEntity> insertAdapter;

  /**
   * Rewrites every column of the row whose id matches the entity's id; used only by update.
   */
  private final EntityDeletionOrUpdateAdapter<BookmarkEntity> updateAdapter;

  /**
   * Reusable DELETE for a single id; each use must pair acquire with release so the statement goes
   * back to its shared slot for the next caller.
   */
  private final SharedSQLiteStatement deleteByIdStatement;

  /**
   * Reusable statement that empties the table; handled with the same acquire and release pairing
   * as the delete-by-id statement.
   */
  private final SharedSQLiteStatement deleteAllStatement;

  /**
   * Only builds the adapters and statement holders and keeps the database reference; no rows are
   * read or written here.
   */
  public BookmarkDao_Impl(final RoomDatabase database) {
    this.database = database;
    this.insertAdapter = new EntityInsertionAdapter<BookmarkEntity>(database) {
      // INSERT OR REPLACE means a row that hits a uniqueness conflict, such as a repeated id when
      // id is the key, is removed and the new one written, so inserting the same bookmark twice
      // leaves one row holding the latest values. The sixteen columns listed must stay in the same
      // order as the bind indexes below.
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `bookmarks` (`id`,`book_id`,`book_type`,`chapter`,`cfi`,`chapter_cfi_path`,`page`,`char_index`,`chapter_index`,`char_offset_in_chapter`,`length`,`content`,`content_before`,`content_after`,`client_operation_time`,`sync_state`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 16 in column order. id, book_id, book_type and chapter are bound
      // with no null branch, so the entity must carry values for them, while the optional text and
      // number fields bind SQL NULL when absent.
      @Override
      protected void bind(final SupportSQLiteStatement statement, final BookmarkEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getBookId());
        statement.bindString(3, entity.getBookType());
        statement.bindString(4, entity.getChapter());
        // cfi and chapter_cfi_path are optional text; a null getter result stores SQL NULL rather
        // than any text value.
        if (entity.getCfi() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCfi());
        }
        if (entity.getChapterCfiPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getChapterCfiPath());
        }
        // page and the other numeric positions are boxed Integers; bindLong widens the unboxed
        // value, so page 12 is stored as the integer 12, and the null branch is what prevents
        // unboxing a null.
        if (entity.getPage() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getPage());
        }
        if (entity.getCharIndex() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getCharIndex());
        }
        if (entity.getChapterIndex() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getChapterIndex());
        }
        if (entity.getCharOffsetInChapter() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getCharOffsetInChapter());
        }
        if (entity.getLength() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getLength());
        }
        if (entity.getContent() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getContent());
        }
        if (entity.getContentBefore() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getContentBefore());
        }
        if (entity.getContentAfter() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getContentAfter());
        }
        // client_operation_time and sync_state are bound without a null branch and read back with
        // getLong and getInt, so these two columns always receive a number.
        statement.bindLong(15, entity.getClientOperationTime());
        statement.bindLong(16, entity.getSyncState());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<BookmarkEntity>(database) {
      // UPDATE OR ABORT stops the statement on a constraint violation; an entity whose id matches
      // no row changes nothing and raises no error here.
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `bookmarks` SET `id` = ?,`book_id` = ?,`book_type` = ?,`chapter` = ?,`cfi` = ?,`chapter_cfi_path` = ?,`page` = ?,`char_index` = ?,`chapter_index` = ?,`char_offset_in_chapter` = ?,`length` = ?,`content` = ?,`content_before` = ?,`content_after` = ?,`client_operation_time` = ?,`sync_state` = ? WHERE `id` = ?";
      }

      // Binds the same sixteen values in the same order as the insert adapter, then the id once
      // more for the WHERE clause.
      @Override
      protected void bind(final SupportSQLiteStatement statement, final BookmarkEntity entity) {
        statement.bindString(1, entity.getId());
        statement.bindString(2, entity.getBookId());
        statement.bindString(3, entity.getBookType());
        statement.bindString(4, entity.getChapter());
        if (entity.getCfi() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getCfi());
        }
        if (entity.getChapterCfiPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.getChapterCfiPath());
        }
        if (entity.getPage() == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, entity.getPage());
        }
        if (entity.getCharIndex() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getCharIndex());
        }
        if (entity.getChapterIndex() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getChapterIndex());
        }
        if (entity.getCharOffsetInChapter() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getCharOffsetInChapter());
        }
        if (entity.getLength() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, entity.getLength());
        }
        if (entity.getContent() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.getContent());
        }
        if (entity.getContentBefore() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.getContentBefore());
        }
        if (entity.getContentAfter() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.getContentAfter());
        }
        statement.bindLong(15, entity.getClientOperationTime());
        statement.bindLong(16, entity.getSyncState());
        // Placeholder 17 feeds WHERE id = ? from the same getId as placeholder 1, so the row is
        // found by the entity's current id and the id column is rewritten to that same value. An
        // entity carrying a different id therefore targets a different row instead of renaming the
        // old one.
        statement.bindString(17, entity.getId());
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // Single-argument delete used by deleteById; the id is rebound each time the statement is
        // acquired.
        return "DELETE FROM bookmarks WHERE id = ?";
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row is removed; used by deleteAll.
        return "DELETE FROM bookmarks";
      }
    };
  }

  /**
   * Reports that no type converters are needed, since every column maps directly to a String,
   * Integer, long or int.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Clears the whole table in one transaction; running it on an empty table deletes zero rows and
   * completes normally.
   */
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // The shared statement is acquired outside the transaction and released in the outer
        // finally, after endTransaction, so it returns to its slot whether the delete succeeds or
        // throws.
        final SupportSQLiteStatement _stmt = deleteAllStatement.acquire();
        try {
          database.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            // setTransactionSuccessful must run before endTransaction for the delete to commit; if
            // executeUpdateDelete throws, this line is skipped and endTransaction rolls the change
            // back.
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            database.endTransaction();
          }
        } finally {
          deleteAllStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Loads every bookmark row in the order SQLite returns them, as the query has no ORDER BY; an
   * empty table yields an empty list, not null.
   */
  @Override
  public Object getAll(final Continuation<? super List<BookmarkEntity>> $completion) {
    final String _sql = "SELECT * FROM bookmarks";
    // Pooled query holder declared with zero arguments; it goes back to the pool in the finally
    // block after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Signal handed to CoroutinesRoom.execute so the read is tied to the calling coroutine's
    // cancellation.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag runs this read without opening a transaction, unlike the write methods.
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<BookmarkEntity>>() {
      @Override
      public List<BookmarkEntity> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Column positions are resolved once by name before the loop; getColumnIndexOrThrow
          // throws if a column is missing, so a schema that no longer matches fails loudly instead
          // of filling the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfBookType = CursorUtil.getColumnIndexOrThrow(_cursor, "book_type");
          final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter");
          final int _cursorIndexOfCfi = CursorUtil.getColumnIndexOrThrow(_cursor, "cfi");
          final int _cursorIndexOfChapterCfiPath = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_cfi_path");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfCharIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "char_index");
          final int _cursorIndexOfChapterIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_index");
          final int _cursorIndexOfCharOffsetInChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "char_offset_in_chapter");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfContentBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "content_before");
          final int _cursorIndexOfContentAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "content_after");
          final int _cursorIndexOfClientOperationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "client_operation_time");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
          // The list is presized to the number of rows the cursor holds, so adding each mapped
          // entity never has to grow it.
          final List<BookmarkEntity> _result = new ArrayList<BookmarkEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BookmarkEntity _item;
            final String _tmpId;
            // id, book_id, book_type and chapter are read with getString and no NULL check,
            // mirroring the direct binds on the write side.
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final String _tmpBookType;
            _tmpBookType = _cursor.getString(_cursorIndexOfBookType);
            final String _tmpChapter;
            _tmpChapter = _cursor.getString(_cursorIndexOfChapter);
            final String _tmpCfi;
            // Each optional column is tested with isNull first so that SQL NULL becomes Java null
            // in the entity.
            if (_cursor.isNull(_cursorIndexOfCfi)) {
              _tmpCfi = null;
            } else {
              _tmpCfi = _cursor.getString(_cursorIndexOfCfi);
            }
            final String _tmpChapterCfiPath;
            if (_cursor.isNull(_cursorIndexOfChapterCfiPath)) {
              _tmpChapterCfiPath = null;
            } else {
              _tmpChapterCfiPath = _cursor.getString(_cursorIndexOfChapterCfiPath);
            }
            final Integer _tmpPage;
            // The isNull test keeps a missing page distinct from page 0: getInt on a NULL column
            // does not return null, so without the test a stored NULL could come back as 0.
            if (_cursor.isNull(_cursorIndexOfPage)) {
              _tmpPage = null;
            } else {
              _tmpPage = _cursor.getInt(_cursorIndexOfPage);
            }
            final Integer _tmpCharIndex;
            if (_cursor.isNull(_cursorIndexOfCharIndex)) {
              _tmpCharIndex = null;
            } else {
              _tmpCharIndex = _cursor.getInt(_cursorIndexOfCharIndex);
            }
            final Integer _tmpChapterIndex;
            if (_cursor.isNull(_cursorIndexOfChapterIndex)) {
              _tmpChapterIndex = null;
            } else {
              _tmpChapterIndex = _cursor.getInt(_cursorIndexOfChapterIndex);
            }
            final Integer _tmpCharOffsetInChapter;
            if (_cursor.isNull(_cursorIndexOfCharOffsetInChapter)) {
              _tmpCharOffsetInChapter = null;
            } else {
              _tmpCharOffsetInChapter = _cursor.getInt(_cursorIndexOfCharOffsetInChapter);
            }
            final Integer _tmpLength;
            if (_cursor.isNull(_cursorIndexOfLength)) {
              _tmpLength = null;
            } else {
              _tmpLength = _cursor.getInt(_cursorIndexOfLength);
            }
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpContentBefore;
            if (_cursor.isNull(_cursorIndexOfContentBefore)) {
              _tmpContentBefore = null;
            } else {
              _tmpContentBefore = _cursor.getString(_cursorIndexOfContentBefore);
            }
            final String _tmpContentAfter;
            if (_cursor.isNull(_cursorIndexOfContentAfter)) {
              _tmpContentAfter = null;
            } else {
              _tmpContentAfter = _cursor.getString(_cursorIndexOfContentAfter);
            }
            // client_operation_time is read as a long to match bindLong; reading it with getInt
            // would truncate any value above 2147483647.
            final long _tmpClientOperationTime;
            _tmpClientOperationTime = _cursor.getLong(_cursorIndexOfClientOperationTime);
            final int _tmpSyncState;
            _tmpSyncState = _cursor.getInt(_cursorIndexOfSyncState);
            // Arguments follow BookmarkEntity's sixteen-parameter constructor, in the same column
            // order as the insert SQL; reordering either side silently swaps fields of the same
            // type.
            _item = new BookmarkEntity(_tmpId,_tmpBookId,_tmpBookType,_tmpChapter,_tmpCfi,_tmpChapterCfiPath,_tmpPage,_tmpCharIndex,_tmpChapterIndex,_tmpCharOffsetInChapter,_tmpLength,_tmpContent,_tmpContentBefore,_tmpContentAfter,_tmpClientOperationTime,_tmpSyncState);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing the cursor and then releasing the pooled query inside finally frees both even
          // when a column lookup throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  /**
   * Inserts the whole list inside one transaction, so either every entity is written or, if any
   * bind or insert throws, none are; an empty list commits an empty transaction.
   */
  @Override
  public Object insertAll(final List<BookmarkEntity> entities,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        database.beginTransaction();
        try {
          // The adapter runs the INSERT OR REPLACE once per element in list order, so when two
          // entities share a conflicting key the one later in the list is the one kept.
          insertAdapter.insert(entities);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Deletes the row with this id; an id that matches nothing deletes zero rows and completes
   * without error.
   */
  @Override
  public Object deleteById(final String id, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
        int _argIndex = 1;
        // Because the shared statement is reused across calls, index 1 is rebound with this call's
        // id before executing.
        _stmt.bindString(_argIndex, id);
        try {
          database.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            database.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            database.endTransaction();
          }
        } finally {
          deleteByIdStatement.release(_stmt);
        }
      }
    }, $completion);
  }

  /**
   * Returns the single row with this id, or null when none matches.
   */
  @Override
  public Object getById(final String id, final Continuation<? super BookmarkEntity> $completion) {
    final String _sql = "SELECT * FROM bookmarks WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The id is bound on the calling thread before the callable is handed to
    // CoroutinesRoom.execute, so the query already carries its argument when it later runs.
    _statement.bindString(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<BookmarkEntity>() {
      @Override
      public BookmarkEntity call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfBookType = CursorUtil.getColumnIndexOrThrow(_cursor, "book_type");
          final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter");
          final int _cursorIndexOfCfi = CursorUtil.getColumnIndexOrThrow(_cursor, "cfi");
          final int _cursorIndexOfChapterCfiPath = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_cfi_path");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfCharIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "char_index");
          final int _cursorIndexOfChapterIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_index");
          final int _cursorIndexOfCharOffsetInChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "char_offset_in_chapter");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfContentBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "content_before");
          final int _cursorIndexOfContentAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "content_after");
          final int _cursorIndexOfClientOperationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "client_operation_time");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
          final BookmarkEntity _result;
          // LIMIT 1 together with moveToFirst reads at most one row; an empty cursor makes the
          // result null instead of throwing.
          if (_cursor.moveToFirst()) {
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final String _tmpBookType;
            _tmpBookType = _cursor.getString(_cursorIndexOfBookType);
            final String _tmpChapter;
            _tmpChapter = _cursor.getString(_cursorIndexOfChapter);
            final String _tmpCfi;
            if (_cursor.isNull(_cursorIndexOfCfi)) {
              _tmpCfi = null;
            } else {
              _tmpCfi = _cursor.getString(_cursorIndexOfCfi);
            }
            final String _tmpChapterCfiPath;
            if (_cursor.isNull(_cursorIndexOfChapterCfiPath)) {
              _tmpChapterCfiPath = null;
            } else {
              _tmpChapterCfiPath = _cursor.getString(_cursorIndexOfChapterCfiPath);
            }
            final Integer _tmpPage;
            if (_cursor.isNull(_cursorIndexOfPage)) {
              _tmpPage = null;
            } else {
              _tmpPage = _cursor.getInt(_cursorIndexOfPage);
            }
            final Integer _tmpCharIndex;
            if (_cursor.isNull(_cursorIndexOfCharIndex)) {
              _tmpCharIndex = null;
            } else {
              _tmpCharIndex = _cursor.getInt(_cursorIndexOfCharIndex);
            }
            final Integer _tmpChapterIndex;
            if (_cursor.isNull(_cursorIndexOfChapterIndex)) {
              _tmpChapterIndex = null;
            } else {
              _tmpChapterIndex = _cursor.getInt(_cursorIndexOfChapterIndex);
            }
            final Integer _tmpCharOffsetInChapter;
            if (_cursor.isNull(_cursorIndexOfCharOffsetInChapter)) {
              _tmpCharOffsetInChapter = null;
            } else {
              _tmpCharOffsetInChapter = _cursor.getInt(_cursorIndexOfCharOffsetInChapter);
            }
            final Integer _tmpLength;
            if (_cursor.isNull(_cursorIndexOfLength)) {
              _tmpLength = null;
            } else {
              _tmpLength = _cursor.getInt(_cursorIndexOfLength);
            }
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpContentBefore;
            if (_cursor.isNull(_cursorIndexOfContentBefore)) {
              _tmpContentBefore = null;
            } else {
              _tmpContentBefore = _cursor.getString(_cursorIndexOfContentBefore);
            }
            final String _tmpContentAfter;
            if (_cursor.isNull(_cursorIndexOfContentAfter)) {
              _tmpContentAfter = null;
            } else {
              _tmpContentAfter = _cursor.getString(_cursorIndexOfContentAfter);
            }
            final long _tmpClientOperationTime;
            _tmpClientOperationTime = _cursor.getLong(_cursorIndexOfClientOperationTime);
            final int _tmpSyncState;
            _tmpSyncState = _cursor.getInt(_cursorIndexOfSyncState);
            _result = new BookmarkEntity(_tmpId,_tmpBookId,_tmpBookType,_tmpChapter,_tmpCfi,_tmpChapterCfiPath,_tmpPage,_tmpCharIndex,_tmpChapterIndex,_tmpCharOffsetInChapter,_tmpLength,_tmpContent,_tmpContentBefore,_tmpContentAfter,_tmpClientOperationTime,_tmpSyncState);
          } else {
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
   * Returns every bookmark whose book_id equals bookId, mapped exactly like getAll; a book with no
   * bookmarks gives an empty list.
   */
  @Override
  public Object getByBookId(final String bookId,
      final Continuation<? super List<BookmarkEntity>> $completion) {
    // Equality on book_id only; the result carries rows of any sync_state and comes in no
    // guaranteed order.
    final String _sql = "SELECT * FROM bookmarks WHERE book_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, bookId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<BookmarkEntity>>() {
      @Override
      public List<BookmarkEntity> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfBookType = CursorUtil.getColumnIndexOrThrow(_cursor, "book_type");
          final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter");
          final int _cursorIndexOfCfi = CursorUtil.getColumnIndexOrThrow(_cursor, "cfi");
          final int _cursorIndexOfChapterCfiPath = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_cfi_path");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfCharIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "char_index");
          final int _cursorIndexOfChapterIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_index");
          final int _cursorIndexOfCharOffsetInChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "char_offset_in_chapter");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfContentBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "content_before");
          final int _cursorIndexOfContentAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "content_after");
          final int _cursorIndexOfClientOperationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "client_operation_time");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
          final List<BookmarkEntity> _result = new ArrayList<BookmarkEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BookmarkEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final String _tmpBookType;
            _tmpBookType = _cursor.getString(_cursorIndexOfBookType);
            final String _tmpChapter;
            _tmpChapter = _cursor.getString(_cursorIndexOfChapter);
            final String _tmpCfi;
            if (_cursor.isNull(_cursorIndexOfCfi)) {
              _tmpCfi = null;
            } else {
              _tmpCfi = _cursor.getString(_cursorIndexOfCfi);
            }
            final String _tmpChapterCfiPath;
            if (_cursor.isNull(_cursorIndexOfChapterCfiPath)) {
              _tmpChapterCfiPath = null;
            } else {
              _tmpChapterCfiPath = _cursor.getString(_cursorIndexOfChapterCfiPath);
            }
            final Integer _tmpPage;
            if (_cursor.isNull(_cursorIndexOfPage)) {
              _tmpPage = null;
            } else {
              _tmpPage = _cursor.getInt(_cursorIndexOfPage);
            }
            final Integer _tmpCharIndex;
            if (_cursor.isNull(_cursorIndexOfCharIndex)) {
              _tmpCharIndex = null;
            } else {
              _tmpCharIndex = _cursor.getInt(_cursorIndexOfCharIndex);
            }
            final Integer _tmpChapterIndex;
            if (_cursor.isNull(_cursorIndexOfChapterIndex)) {
              _tmpChapterIndex = null;
            } else {
              _tmpChapterIndex = _cursor.getInt(_cursorIndexOfChapterIndex);
            }
            final Integer _tmpCharOffsetInChapter;
            if (_cursor.isNull(_cursorIndexOfCharOffsetInChapter)) {
              _tmpCharOffsetInChapter = null;
            } else {
              _tmpCharOffsetInChapter = _cursor.getInt(_cursorIndexOfCharOffsetInChapter);
            }
            final Integer _tmpLength;
            if (_cursor.isNull(_cursorIndexOfLength)) {
              _tmpLength = null;
            } else {
              _tmpLength = _cursor.getInt(_cursorIndexOfLength);
            }
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpContentBefore;
            if (_cursor.isNull(_cursorIndexOfContentBefore)) {
              _tmpContentBefore = null;
            } else {
              _tmpContentBefore = _cursor.getString(_cursorIndexOfContentBefore);
            }
            final String _tmpContentAfter;
            if (_cursor.isNull(_cursorIndexOfContentAfter)) {
              _tmpContentAfter = null;
            } else {
              _tmpContentAfter = _cursor.getString(_cursorIndexOfContentAfter);
            }
            final long _tmpClientOperationTime;
            _tmpClientOperationTime = _cursor.getLong(_cursorIndexOfClientOperationTime);
            final int _tmpSyncState;
            _tmpSyncState = _cursor.getInt(_cursorIndexOfSyncState);
            _item = new BookmarkEntity(_tmpId,_tmpBookId,_tmpBookType,_tmpChapter,_tmpCfi,_tmpChapterCfiPath,_tmpPage,_tmpCharIndex,_tmpChapterIndex,_tmpCharOffsetInChapter,_tmpLength,_tmpContent,_tmpContentBefore,_tmpContentAfter,_tmpClientOperationTime,_tmpSyncState);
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
   * Deletes all rows whose book_id is in ids within one transaction. Because the number of
   * placeholders depends on the list size, the SQL is built and compiled on every call rather than
   * kept in a shared statement.
   */
  @Override
  public Object deleteByBookIds(final List<String> ids, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM bookmarks WHERE book_id IN (");
        final int _inputSize = ids.size();
        // Appends one placeholder per id, comma separated: for three ids the SQL becomes DELETE
        // FROM bookmarks WHERE book_id IN (?,?,?).
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        // Compiled before the transaction begins; only the execute below changes data and so needs
        // to sit inside it.
        final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
        int _argIndex = 1;
        // Binds ids in iteration order starting at index 1, so the first id fills placeholder 1
        // and the third fills placeholder 3; the count always matches the placeholders because
        // both come from the same list.
        for (String _item : ids) {
          _stmt.bindString(_argIndex, _item);
          _argIndex++;
        }
        database.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Writes one entity through the shared insert adapter in its own transaction; a row it conflicts
   * with is replaced, as the INSERT OR REPLACE statement dictates.
   */
  @Override
  public Object insert(final BookmarkEntity entity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        database.beginTransaction();
        try {
          // A failure while binding, for example a required field the statement cannot bind,
          // throws before setTransactionSuccessful, so nothing is committed.
          insertAdapter.insert(entity);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Updates the row whose id equals the entity's id through the update adapter inside a
   * transaction.
   */
  @Override
  public Object update(final BookmarkEntity entity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        database.beginTransaction();
        try {
          // handle binds all seventeen placeholders and executes once; the affected-row count it
          // returns is discarded, so a missing row goes unreported.
          updateAdapter.handle(entity);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, $completion);
  }

  /**
   * Returns book_id values, not bookmark ids: each distinct book having at least one row whose
   * sync_state differs from the argument. With syncState 0, rows (b1, 0), (b1, 2), (b2, 0) give
   * [b1], since only b1 has a row other than 0, and DISTINCT keeps b1 once however many of its
   * rows qualify.
   */
  @Override
  public Object getIdsBySyncedState(final int syncState,
      final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT DISTINCT book_id FROM bookmarks WHERE sync_state != ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int argument is widened to a long for binding, matching how sync_state is stored by the
    // adapters.
    _statement.bindLong(_argIndex, syncState);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      public List<String> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // The query selects one column, so index 0 is book_id; there is no isNull check, so
            // book_id is treated as always present.
            _item = _cursor.getString(0);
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
   * Returns the rows of one book whose sync_state is anything but the given value; which state to
   * exclude is left to the caller.
   */
  @Override
  public Object getPendingDeletesByBookId(final String bookId, final int syncState,
      final Continuation<? super List<BookmarkEntity>> $completion) {
    final String _sql = "SELECT * FROM bookmarks WHERE book_id = ? AND sync_state != ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // Placeholders are bound in SQL order: bookId fills 1 for book_id = ? and syncState fills 2
    // for sync_state != ?; swapping them would compare book_id against a number.
    _statement.bindString(_argIndex, bookId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, syncState);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(database, false, _cancellationSignal, new Callable<List<BookmarkEntity>>() {
      @Override
      public List<BookmarkEntity> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfBookType = CursorUtil.getColumnIndexOrThrow(_cursor, "book_type");
          final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter");
          final int _cursorIndexOfCfi = CursorUtil.getColumnIndexOrThrow(_cursor, "cfi");
          final int _cursorIndexOfChapterCfiPath = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_cfi_path");
          final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
          final int _cursorIndexOfCharIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "char_index");
          final int _cursorIndexOfChapterIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter_index");
          final int _cursorIndexOfCharOffsetInChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "char_offset_in_chapter");
          final int _cursorIndexOfLength = CursorUtil.getColumnIndexOrThrow(_cursor, "length");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfContentBefore = CursorUtil.getColumnIndexOrThrow(_cursor, "content_before");
          final int _cursorIndexOfContentAfter = CursorUtil.getColumnIndexOrThrow(_cursor, "content_after");
          final int _cursorIndexOfClientOperationTime = CursorUtil.getColumnIndexOrThrow(_cursor, "client_operation_time");
          final int _cursorIndexOfSyncState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
          // Rows are mapped with the same column-by-column conversion as getAll, so a book with no
          // rows outside the given state yields an empty list.
          final List<BookmarkEntity> _result = new ArrayList<BookmarkEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BookmarkEntity _item;
            final String _tmpId;
            _tmpId = _cursor.getString(_cursorIndexOfId);
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final String _tmpBookType;
            _tmpBookType = _cursor.getString(_cursorIndexOfBookType);
            final String _tmpChapter;
            _tmpChapter = _cursor.getString(_cursorIndexOfChapter);
            final String _tmpCfi;
            if (_cursor.isNull(_cursorIndexOfCfi)) {
              _tmpCfi = null;
            } else {
              _tmpCfi = _cursor.getString(_cursorIndexOfCfi);
            }
            final String _tmpChapterCfiPath;
            if (_cursor.isNull(_cursorIndexOfChapterCfiPath)) {
              _tmpChapterCfiPath = null;
            } else {
              _tmpChapterCfiPath = _cursor.getString(_cursorIndexOfChapterCfiPath);
            }
            final Integer _tmpPage;
            if (_cursor.isNull(_cursorIndexOfPage)) {
              _tmpPage = null;
            } else {
              _tmpPage = _cursor.getInt(_cursorIndexOfPage);
            }
            final Integer _tmpCharIndex;
            if (_cursor.isNull(_cursorIndexOfCharIndex)) {
              _tmpCharIndex = null;
            } else {
              _tmpCharIndex = _cursor.getInt(_cursorIndexOfCharIndex);
            }
            final Integer _tmpChapterIndex;
            if (_cursor.isNull(_cursorIndexOfChapterIndex)) {
              _tmpChapterIndex = null;
            } else {
              _tmpChapterIndex = _cursor.getInt(_cursorIndexOfChapterIndex);
            }
            final Integer _tmpCharOffsetInChapter;
            if (_cursor.isNull(_cursorIndexOfCharOffsetInChapter)) {
              _tmpCharOffsetInChapter = null;
            } else {
              _tmpCharOffsetInChapter = _cursor.getInt(_cursorIndexOfCharOffsetInChapter);
            }
            final Integer _tmpLength;
            if (_cursor.isNull(_cursorIndexOfLength)) {
              _tmpLength = null;
            } else {
              _tmpLength = _cursor.getInt(_cursorIndexOfLength);
            }
            final String _tmpContent;
            if (_cursor.isNull(_cursorIndexOfContent)) {
              _tmpContent = null;
            } else {
              _tmpContent = _cursor.getString(_cursorIndexOfContent);
            }
            final String _tmpContentBefore;
            if (_cursor.isNull(_cursorIndexOfContentBefore)) {
              _tmpContentBefore = null;
            } else {
              _tmpContentBefore = _cursor.getString(_cursorIndexOfContentBefore);
            }
            final String _tmpContentAfter;
            if (_cursor.isNull(_cursorIndexOfContentAfter)) {
              _tmpContentAfter = null;
            } else {
              _tmpContentAfter = _cursor.getString(_cursorIndexOfContentAfter);
            }
            final long _tmpClientOperationTime;
            _tmpClientOperationTime = _cursor.getLong(_cursorIndexOfClientOperationTime);
            final int _tmpSyncState;
            _tmpSyncState = _cursor.getInt(_cursorIndexOfSyncState);
            _item = new BookmarkEntity(_tmpId,_tmpBookId,_tmpBookType,_tmpChapter,_tmpCfi,_tmpChapterCfiPath,_tmpPage,_tmpCharIndex,_tmpChapterIndex,_tmpCharOffsetInChapter,_tmpLength,_tmpContent,_tmpContentBefore,_tmpContentAfter,_tmpClientOperationTime,_tmpSyncState);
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
}
