/*
 * Implements the session DAO on top of Room for the ai_conversations_session table, whose rows map
 * to AiConversationSessionEntity through four columns: session_id, book_id, session_name and
 * create_time. The constructor builds the reusable statements once for the given database. Each
 * suspending method wraps its work in a Callable and hands it to CoroutinesRoom.execute along with
 * the caller's continuation, which resumes the caller with the result. Writes pass true for the
 * transaction flag and also open their own transaction. Reads pass false plus a cancellation
 * signal, turn each cursor row into a new entity and return rows newest first.
 */
package app.cache.db;

import androidx.room.util.DBUtil;
import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import com.solviria.data.db.entity.AiConversationSessionEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class SessionDaoImpl implements AiConversationSessionDao {
  /**
   * Database that every statement and transaction in this class runs against; it is fixed at
   * construction.
   */
  private final RoomDatabase __db;

  private final androidx.room.EntityInsertionAdapter<AiConversationSessionEntity> __insertAdapterOfAiConversationSessionEntity;

  private final androidx.room.EntityDeletionOrUpdateAdapter<AiConversationSessionEntity> __updateAdapterOfAiConversationSessionEntity;

  private final SharedSQLiteStatement __deleteSessionAdapter;

  private final SharedSQLiteStatement __deleteAllAdapter;

  private final SharedSQLiteStatement __updateBookIdAdapter;

  public SessionDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    // Binds entity fields in column order 1 to 4. Because of OR REPLACE, inserting a row whose
    // unique key already exists deletes the old row and writes the new one instead of failing.
    this.__insertAdapterOfAiConversationSessionEntity = new androidx.room.EntityInsertionAdapter<AiConversationSessionEntity>(__db) {
      @Override
      protected String createQuery() {
        return "INSERT OR REPLACE INTO `ai_conversations_session` (`session_id`,`book_id`,`session_name`,`create_time`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final AiConversationSessionEntity entity) {
        statement.bindString(1, entity.getSessionId());
        statement.bindString(2, entity.getBookId());
        statement.bindString(3, entity.getSessionName());
        statement.bindLong(4, entity.getCreateTime());
      }
    };
    // The fifth placeholder repeats session_id as the WHERE key, so the row matched is the one
    // with the entity's current id. OR ABORT makes a constraint violation roll back this statement
    // and throw.
    this.__updateAdapterOfAiConversationSessionEntity = new androidx.room.EntityDeletionOrUpdateAdapter<AiConversationSessionEntity>(__db) {
      @Override
      protected String createQuery() {
        return "UPDATE OR ABORT `ai_conversations_session` SET `session_id` = ?,`book_id` = ?,`session_name` = ?,`create_time` = ? WHERE `session_id` = ?";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final AiConversationSessionEntity entity) {
        statement.bindString(1, entity.getSessionId());
        statement.bindString(2, entity.getBookId());
        statement.bindString(3, entity.getSessionName());
        statement.bindLong(4, entity.getCreateTime());
        statement.bindString(5, entity.getSessionId());
      }
    };
    // A SharedSQLiteStatement compiles its SQL once and hands the same statement out on acquire,
    // so each user must release it in a finally block, as the methods below do.
    this.__deleteSessionAdapter = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM ai_conversations_session WHERE session_id = ?";
      }
    };
    this.__deleteAllAdapter = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM ai_conversations_session";
      }
    };
    this.__updateBookIdAdapter = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Replaces every book_id equal to the second argument with the first. The surrounding
        // newlines and spaces are whitespace that SQLite ignores.
        return "\n"
                + "        UPDATE ai_conversations_session\n"
                + "        SET book_id = ?\n"
                + "        WHERE book_id = ?\n"
                + "    ";
      }
    };
  }

  /**
   * Returns an empty list because every column here is a String or long that Room stores directly,
   * so no type converter is needed.
   */
  public static List<Class<?>> getRequiredTypeConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // Acquired before the transaction and released in the outer finally, so the statement
        // returns to its pool even when the delete throws.
        final SupportSQLiteStatement _stmt = __deleteAllAdapter.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            // Without this mark endTransaction rolls back, so an exception from the delete leaves
            // the table unchanged.
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __deleteAllAdapter.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<AiConversationSessionEntity>> $completion) {
    // DESC puts the newest rows first: rows with create_time 300, 100 and 200 come back as 300,
    // 200, 100.
    final String _sql = "SELECT * FROM ai_conversations_session ORDER BY create_time DESC";
    // Pooled query with zero bind arguments; it is released in the finally below once the cursor
    // is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Cancelling the calling coroutine aborts the running query through this signal.
    final CancellationSignal _cancellationSignal = androidx.room.util.DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AiConversationSessionEntity>>() {
      @Override
      public List<AiConversationSessionEntity> call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          // Throws if the result lacks the column, rather than reading from a wrong index.
          final int _cursorIndexOfSessionId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfBookId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfSessionName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "session_name");
          final int _cursorIndexOfCreateTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          // Sized from the row count so the list need not grow. An empty table yields an empty
          // list, not null.
          final List<AiConversationSessionEntity> _result = new ArrayList<AiConversationSessionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AiConversationSessionEntity _item;
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final String _tmpSessionName;
            _tmpSessionName = _cursor.getString(_cursorIndexOfSessionName);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item = new AiConversationSessionEntity(_tmpSessionId,_tmpBookId,_tmpSessionName,_tmpCreateTime);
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

  @Override
  public Object insertAll(final List<AiConversationSessionEntity> entities,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // All rows go in under one transaction, so if any insert throws, the rows before it are
          // rolled back too. An empty list commits nothing.
          __insertAdapterOfAiConversationSessionEntity.insert(entities);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByBookId(final String bookId,
      final Continuation<? super List<AiConversationSessionEntity>> $completion) {
    final String _sql = "SELECT * FROM ai_conversations_session WHERE book_id = ? ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Index 1 matches the single placeholder in the WHERE clause.
    _statement.bindString(_argIndex, bookId);
    final CancellationSignal _cancellationSignal = androidx.room.util.DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AiConversationSessionEntity>>() {
      @Override
      public List<AiConversationSessionEntity> call() throws Exception {
        // Same row mapping as getAll, limited to rows with the given book_id and still newest
        // first.
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfSessionId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfBookId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfSessionName = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "session_name");
          final int _cursorIndexOfCreateTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final List<AiConversationSessionEntity> _result = new ArrayList<AiConversationSessionEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AiConversationSessionEntity _item;
            final String _tmpSessionId;
            _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final String _tmpSessionName;
            _tmpSessionName = _cursor.getString(_cursorIndexOfSessionName);
            final long _tmpCreateTime;
            _tmpCreateTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item = new AiConversationSessionEntity(_tmpSessionId,_tmpBookId,_tmpSessionName,_tmpCreateTime);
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

  @Override
  public Object insert(final AiConversationSessionEntity entity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Single-row counterpart of insertAll. A clash on the table's unique key replaces the
          // stored row.
          __insertAdapterOfAiConversationSessionEntity.insert(entity);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object replaceBookIds(final String oldBookId, final String newBookId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __updateBookIdAdapter.acquire();
        // First placeholder is the new id (SET), second the old one (WHERE)
        int _argIndex = 1;
        _stmt.bindString(_argIndex, newBookId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, oldBookId);
        try {
          __db.beginTransaction();
          try {
            // Example: with old "a" and new "b", every session under book "a" moves to "b". If no
            // row matches, the update changes nothing and the transaction still commits.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __updateBookIdAdapter.release(_stmt);
        }
      }
    }, $completion);
  }
}
