/*
 * Stores and reads conversation messages in the `conversations` table through Room, exposing each
 * operation as a Kotlin suspend function that hands a Callable to CoroutinesRoom.execute. Writes
 * run with the transaction flag set and wrap their statement in beginTransaction,
 * setTransactionSuccessful and endTransaction, so a throw before setTransactionSuccessful rolls
 * the change back. Reads run without that flag and pass a cancellation signal instead. Entities
 * cross the boundary in one fixed ten-column layout: the two adapters bind fields by position, and
 * the four readers map columns by name back into the ten-argument ConversationEntity constructor.
 * The three converter fields translate message type, RAG state and vote status in both directions,
 * so what the binders write must be what the readers decode.
 */
package dao;

import app.cache.db.ConversationDao;
import androidx.room.util.CursorUtil;
import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.solviria.data.db.entity.ConversationEntity;
import com.solviria.data.model.conversation.ConversationMessageType;
import com.solviria.data.model.conversation.ConversationVoteStatus;
import com.solviria.data.model.conversation.RagStateType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import converter.MessageTypeConverter;
import converter.RagStateConverter;
import converter.VoteStatusConverter;
import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Silences unchecked and deprecation warnings for the whole class, so such warnings from the Room
 * APIs used below do not show up at build time.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ConversationDaoImpl implements ConversationDao {
  // The one database that every adapter, statement holder and query below runs against. It is also
  // the object whose beginTransaction and endTransaction frame each write.
  private final RoomDatabase __db;

  // Binds one entity into the INSERT OR REPLACE statement. Both insert and insertAll go through
  // it, so its id and conflict rules apply to both.
  private final EntityInsertionAdapter<ConversationEntity> __insertionAdapterOfConversationEntity;

  // Full-row update keyed by the entity's id. Its binder repeats the insert layout and then
  // appends the key.
  private final EntityDeletionOrUpdateAdapter<ConversationEntity> __updateAdapterOfConversationEntity;

  // Each SharedSQLiteStatement field holds one fixed SQL text and hands out a compiled statement
  // through acquire. Every acquire must be matched by a release, so the holder can reuse the
  // compiled statement across calls instead of recompiling it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByBookId;

  // Backs deleteAll. The statement has no placeholders, so nothing is bound before it runs.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  // Used by updateContent to change the text and the message type together while leaving every
  // other column as it was.
  private final SharedSQLiteStatement __preparedStmtOfUpdateContentAndType;

  // Used by updateVoteStatus. Only vote_status changes.
  private final SharedSQLiteStatement __preparedStmtOfUpdateVoteStatus;

  // Used by replaceBookIds to move rows from one book id to another.
  private final SharedSQLiteStatement __preparedStmtOfReplaceBookIds;

  // Shared by the insert binder, the update binder, updateContent and every reader. The text
  // fromMessageType writes is exactly what toMessageType receives when the row is read back, so
  // the two directions must stay inverses for values to round-trip.
  private final MessageTypeConverter messageTypeConverter = new MessageTypeConverter();

  // Turns the RAG state into the text stored in rag_state and back again, for the same binders and
  // readers.
  private final RagStateConverter ragStateConverter = new RagStateConverter();

  // Vote status is kept as an integer column. fromVoteStatus produces it, and toVoteStatus decodes
  // the value that getInt reads.
  private final VoteStatusConverter voteStatusConverter = new VoteStatusConverter();

  // Builds every adapter and statement holder up front but runs no SQL here. A holder's SQL is
  // compiled only when acquire is first called on it.
  public ConversationDaoImpl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Room calls createQuery to compile the statement and bind once per entity being inserted.
    this.__insertionAdapterOfConversationEntity = new EntityInsertionAdapter<ConversationEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) stores an id of 0 as NULL. Where id is the table's INTEGER PRIMARY KEY,
        // SQLite then assigns a fresh rowid, so a new entity built with id 0 is added as a new row
        // instead of claiming id 0. OR REPLACE means a row that clashes on id, or on another
        // unique key, is deleted and the new one written in its place. For example, inserting id 7
        // twice leaves only the second version.
        return "INSERT OR REPLACE INTO `conversations` (`id`,`book_id`,`session_id`,`sequence_id`,`content`,`message_type`,`created_at`,`reference`,`rag_state`,`vote_status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final ConversationEntity entity) {
        // Placeholder numbers follow the column list: 1 id, 2 book_id, 3 session_id, 4
        // sequence_id, 5 content, 6 message_type, 7 created_at, 8 reference, 9 rag_state, 10
        // vote_status. Reordering either side without the other puts values in the wrong columns,
        // and nothing checks this while the types still agree.
        stmt.bindLong(1, entity.getId());
        // book_id, content, message_type and rag_state are bound with no null check, so the entity
        // and the converters must supply non-null values for these four.
        stmt.bindString(2, entity.getBookId());
        // session_id, sequence_id and reference are the only columns written as SQL NULL when the
        // field is null. The readers test exactly these three with isNull.
        if (entity.getSessionId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getSessionId());
        }
        if (entity.getSequenceId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getSequenceId());
        }
        stmt.bindString(5, entity.getContent());
        // The message type is stored as the converter's text form, so the stored value depends
        // entirely on MessageTypeConverter's mapping.
        final String _tmp = messageTypeConverter.fromMessageType(entity.getMessageType());
        stmt.bindString(6, _tmp);
        stmt.bindLong(7, entity.getCreatedAt());
        if (entity.getReference() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, entity.getReference());
        }
        final String _tmp_1 = ragStateConverter.fromRagState(entity.getRagState());
        stmt.bindString(9, _tmp_1);
        // The vote status goes in as a long widened from the converter's int, and is read back
        // with getInt.
        final int _tmp_2 = voteStatusConverter.fromVoteStatus(entity.getVoteStatus());
        stmt.bindLong(10, _tmp_2);
      }
    };
    // Update adapter keyed by id. Its createQuery and bind work together exactly like the
    // insertion adapter's.
    this.__updateAdapterOfConversationEntity = new EntityDeletionOrUpdateAdapter<ConversationEntity>(__db) {
      @Override
      protected String createQuery() {
        // UPDATE OR ABORT makes a constraint clash abort this statement and undo its changes,
        // instead of replacing rows as the insert does. The row is found by id, and id is also
        // written back with that same value.
        return "UPDATE OR ABORT `conversations` SET `id` = ?,`book_id` = ?,`session_id` = ?,`sequence_id` = ?,`content` = ?,`message_type` = ?,`created_at` = ?,`reference` = ?,`rag_state` = ?,`vote_status` = ? WHERE `id` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement stmt,
          @NonNull final ConversationEntity entity) {
        // Placeholders 1 to 10 carry the same fields in the same order as the insert binder,
        // including the same rule that four columns are bound without a null check.
        stmt.bindLong(1, entity.getId());
        stmt.bindString(2, entity.getBookId());
        if (entity.getSessionId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, entity.getSessionId());
        }
        if (entity.getSequenceId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, entity.getSequenceId());
        }
        stmt.bindString(5, entity.getContent());
        final String _tmp = messageTypeConverter.fromMessageType(entity.getMessageType());
        stmt.bindString(6, _tmp);
        stmt.bindLong(7, entity.getCreatedAt());
        if (entity.getReference() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, entity.getReference());
        }
        final String _tmp_1 = ragStateConverter.fromRagState(entity.getRagState());
        stmt.bindString(9, _tmp_1);
        final int _tmp_2 = voteStatusConverter.fromVoteStatus(entity.getVoteStatus());
        stmt.bindLong(10, _tmp_2);
        // Placeholder 11 is the WHERE key. An id with no matching row updates nothing and raises
        // no error.
        stmt.bindLong(11, entity.getId());
      }
    };
    // Removes at most one row, since it matches on id.
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM conversations WHERE id = ?";
      }
    };
    // Removes every message whose book_id equals the bound value.
    this.__preparedStmtOfDeleteByBookId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM conversations WHERE book_id = ?";
      }
    };
    // Removes every row regardless of book or session.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM conversations";
      }
    };
    // Placeholders: 1 new content, 2 message type text, 3 id of the row to change.
    this.__preparedStmtOfUpdateContentAndType = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE conversations SET content = ?, message_type = ? WHERE id = ?";
      }
    };
    // Placeholders: 1 encoded vote status, 2 id of the row to change.
    this.__preparedStmtOfUpdateVoteStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE conversations SET vote_status = ? WHERE id = ?";
      }
    };
    this.__preparedStmtOfReplaceBookIds = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The leading newline and indentation are part of the SQL text and do not affect SQLite.
        // Placeholder 1 is the book id to write (SET) and placeholder 2 is the book id to match
        // (WHERE).
        return "\n"
                + "        UPDATE conversations\n"
                + "        SET book_id = ?\n"
                + "        WHERE book_id = ?\n"
                + "    ";
      }
    };
  }

  // Empties the table in one write transaction. The Object return type and trailing Continuation
  // are how a Kotlin suspend function appears from Java, so callers see either Unit or the
  // suspended marker.
  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    // Passing true marks this block as a transaction, so Room runs the Callable on its transaction
    // executor instead of the caller's thread.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction starts and released in the outer
        // finally. It therefore goes back to its holder whether the delete succeeds or throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            // This call is reached only if executeUpdateDelete did not throw. Without it,
            // endTransaction below rolls the delete back.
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

  // Sets only vote_status on the row with this id. A missing id changes zero rows and still
  // completes normally, because the affected-row count is discarded.
  @Override
  public Object updateVoteStatus(final long id, final ConversationVoteStatus voteStatus,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateVoteStatus.acquire();
        // Values are bound before the transaction begins, in the SQL's SET-then-WHERE order: the
        // encoded vote status goes to placeholder 1 and the id to placeholder 2.
        final int _tmp = voteStatusConverter.fromVoteStatus(voteStatus);
        _stmt.bindLong(1, _tmp);
        _stmt.bindLong(2, id);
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
          __preparedStmtOfUpdateVoteStatus.release(_stmt);
        }
      }
    }, $completion);
  }

  // Changes content and message_type in one UPDATE statement, which SQLite applies atomically, so
  // no reader sees one column changed without the other.
  @Override
  public Object updateContent(final long id, @NonNull final String content,
      @NonNull final ConversationMessageType messageType, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateContentAndType.acquire();
        // Binding order follows the SQL: content first, then the converted type, then the id for
        // the WHERE clause.
        _stmt.bindString(1, content);
        final String _tmp = messageTypeConverter.fromMessageType(messageType);
        _stmt.bindString(2, _tmp);
        _stmt.bindLong(3, id);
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
          __preparedStmtOfUpdateContentAndType.release(_stmt);
        }
      }
    }, $completion);
  }

  // Writes one entity under the insert adapter's rules: an id of 0 is stored as NULL, and a
  // matching id replaces the existing row. The id the database assigns is not returned to the
  // caller.
  @Override
  public Object insert(@NonNull final ConversationEntity conversation,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The adapter's insert acquires and releases its own statement, so this method only has to
        // frame it with the transaction.
        __db.beginTransaction();
        try {
          __insertionAdapterOfConversationEntity.insert(conversation);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Inserts the whole list in one transaction, so if any row throws, endTransaction rolls back
  // every row from this call. Two entities in the list with the same non-zero id leave only the
  // later one, because of OR REPLACE. An empty list commits an empty transaction.
  @Override
  public Object insertAll(@NonNull final List<ConversationEntity> conversations,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // The Iterable overload reuses one acquired statement, rebinding it for each entity in
          // list order.
          __insertionAdapterOfConversationEntity.insert(conversations);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  // Reads every row, oldest created_at first. The query fixes no order among rows that share the
  // same created_at value.
  @Override
  public Object getAll(final Continuation<? super List<ConversationEntity>> $completion) {
    final String _sql = "SELECT * FROM conversations ORDER BY created_at ASC";
    // A pooled query object with zero arguments. It is returned to the pool only by the release
    // call in the Callable's finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal is handed to CoroutinesRoom.execute so that cancelling the calling coroutine can
    // trigger it.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Passing false means this is a plain read that Room does not wrap in a transaction.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ConversationEntity>>() {
      @Override
      @NonNull
      public List<ConversationEntity> call() throws Exception {
        // The cursor is opened with no copy step and no cancellation signal of its own.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are found by name, so the column order of SELECT * does not matter. A column
          // missing from the result makes CursorUtil throw an IllegalArgumentException before any
          // row is read.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
          final int _cursorIndexOfRagState = CursorUtil.getColumnIndexOrThrow(_cursor, "rag_state");
          final int _cursorIndexOfVoteStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "vote_status");
          // The list is sized from the row count up front. A table with no rows yields an empty
          // list, never null.
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ConversationEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final String _tmpSessionId;
            // Only session_id, sequence_id and reference are checked with isNull. The other
            // columns are read directly, since the binders never write NULL into them.
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final String _tmpSequenceId;
            if (_cursor.isNull(_cursorIndexOfSequenceId)) {
              _tmpSequenceId = null;
            } else {
              _tmpSequenceId = _cursor.getString(_cursorIndexOfSequenceId);
            }
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final ConversationMessageType _tmpMessageType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfMessageType);
            // Decodes the stored text with the same converter the binders used to encode it.
            _tmpMessageType = messageTypeConverter.toMessageType(_tmp);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpReference;
            if (_cursor.isNull(_cursorIndexOfReference)) {
              _tmpReference = null;
            } else {
              _tmpReference = _cursor.getString(_cursorIndexOfReference);
            }
            final RagStateType _tmpRagState;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfRagState);
            _tmpRagState = ragStateConverter.toRagState(_tmp_1);
            final ConversationVoteStatus _tmpVoteStatus;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfVoteStatus);
            // The integer written by fromVoteStatus is turned back into the enum here.
            _tmpVoteStatus = voteStatusConverter.toVoteStatus(_tmp_2);
            // The argument order must match ConversationEntity's constructor. It is the same
            // column order the insert binder uses.
            _item = new ConversationEntity(_tmpId,_tmpBookId,_tmpSessionId,_tmpSequenceId,_tmpContent,_tmpMessageType,_tmpCreatedAt,_tmpReference,_tmpRagState,_tmpVoteStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed first and the pooled query released after it. Both happen on
          // success and when an exception is thrown.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // Takes the newest `limit` rows after skipping `offset`, then returns them oldest first.
  @Override
  public Object getPageByBookId(@NonNull final String bookId, final int limit, final int offset,
      final Continuation<? super List<ConversationEntity>> $completion) {
    // Worked example with rows whose created_at runs from 1 to 10 and limit 3. With offset 0, the
    // inner query picks 10, 9, 8 and the outer query returns 8, 9, 10. With offset 3, it picks 7,
    // 6, 5 and returns 5, 6, 7. Raising offset by limit therefore steps one page further back
    // through history. The inner ORDER BY must stay DESC for LIMIT to pick the newest rows.
    final String _sql = "\n"
            + "        SELECT * FROM (\n"
            + "            SELECT * FROM conversations\n"
            + "            WHERE book_id = ?\n"
            + "            ORDER BY created_at DESC\n"
            + "            LIMIT ? OFFSET ?\n"
            + "        ) sub\n"
            + "        ORDER BY created_at ASC\n"
            + "    ";
    // Three arguments, bound by position: 1 book id, 2 limit, 3 offset, matching the order of the
    // placeholders in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, bookId);
    _argIndex = 2;
    // A limit of 0 returns an empty list. In SQLite a negative LIMIT means no upper bound, so -1
    // returns every row past the offset.
    _statement.bindLong(_argIndex, limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ConversationEntity>>() {
      @Override
      @NonNull
      public List<ConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Row mapping is identical to getAll's. Any change to the entity's columns has to be
          // made in all four readers alike.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
          final int _cursorIndexOfRagState = CursorUtil.getColumnIndexOrThrow(_cursor, "rag_state");
          final int _cursorIndexOfVoteStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "vote_status");
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ConversationEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final String _tmpSequenceId;
            if (_cursor.isNull(_cursorIndexOfSequenceId)) {
              _tmpSequenceId = null;
            } else {
              _tmpSequenceId = _cursor.getString(_cursorIndexOfSequenceId);
            }
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final ConversationMessageType _tmpMessageType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfMessageType);
            _tmpMessageType = messageTypeConverter.toMessageType(_tmp);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpReference;
            if (_cursor.isNull(_cursorIndexOfReference)) {
              _tmpReference = null;
            } else {
              _tmpReference = _cursor.getString(_cursorIndexOfReference);
            }
            final RagStateType _tmpRagState;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfRagState);
            _tmpRagState = ragStateConverter.toRagState(_tmp_1);
            final ConversationVoteStatus _tmpVoteStatus;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfVoteStatus);
            _tmpVoteStatus = voteStatusConverter.toVoteStatus(_tmp_2);
            _item = new ConversationEntity(_tmpId,_tmpBookId,_tmpSessionId,_tmpSequenceId,_tmpContent,_tmpMessageType,_tmpCreatedAt,_tmpReference,_tmpRagState,_tmpVoteStatus);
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

  // The condition session_id = ? never matches a NULL session_id. Messages stored without a
  // session are therefore never returned here, though getByBookId still includes them.
  @Override
  public Object getBySessionId(@NonNull final String sessionId,
      final Continuation<? super List<ConversationEntity>> $completion) {
    final String _sql = "SELECT * FROM conversations WHERE session_id = ? ORDER BY created_at ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // sessionId is the only argument, bound to the single placeholder.
    _statement.bindString(_argIndex, sessionId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ConversationEntity>>() {
      @Override
      @NonNull
      public List<ConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The same by-name column mapping as the other readers. Rows come back in ascending
          // created_at order.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
          final int _cursorIndexOfRagState = CursorUtil.getColumnIndexOrThrow(_cursor, "rag_state");
          final int _cursorIndexOfVoteStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "vote_status");
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ConversationEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final String _tmpSequenceId;
            if (_cursor.isNull(_cursorIndexOfSequenceId)) {
              _tmpSequenceId = null;
            } else {
              _tmpSequenceId = _cursor.getString(_cursorIndexOfSequenceId);
            }
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final ConversationMessageType _tmpMessageType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfMessageType);
            _tmpMessageType = messageTypeConverter.toMessageType(_tmp);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpReference;
            if (_cursor.isNull(_cursorIndexOfReference)) {
              _tmpReference = null;
            } else {
              _tmpReference = _cursor.getString(_cursorIndexOfReference);
            }
            final RagStateType _tmpRagState;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfRagState);
            _tmpRagState = ragStateConverter.toRagState(_tmp_1);
            final ConversationVoteStatus _tmpVoteStatus;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfVoteStatus);
            _tmpVoteStatus = voteStatusConverter.toVoteStatus(_tmp_2);
            _item = new ConversationEntity(_tmpId,_tmpBookId,_tmpSessionId,_tmpSequenceId,_tmpContent,_tmpMessageType,_tmpCreatedAt,_tmpReference,_tmpRagState,_tmpVoteStatus);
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

  // Takes the newest `limit` rows after skipping `offset`, then returns them oldest first.
  @Override
  public Object getPageBySessionId(@NonNull final String sessionId, final int limit, final int offset,
      final Continuation<? super List<ConversationEntity>> $completion) {
    // Uses the same window as getPageByBookId, filtered by session instead. For a session with 5
    // rows, limit 2 and offset 4 skip the four newest and return only the oldest row, so the last
    // page can be shorter than limit. An offset of 5 or more gives an empty list.
    final String _sql = "\n"
            + "        SELECT * FROM (\n"
            + "            SELECT * FROM conversations\n"
            + "            WHERE session_id = ?\n"
            + "            ORDER BY created_at DESC\n"
            + "            LIMIT ? OFFSET ?\n"
            + "        ) sub\n"
            + "        ORDER BY created_at ASC\n"
            + "    ";
    // Positions 1 to 3 take sessionId, limit and offset, in the order their placeholders appear.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindString(_argIndex, sessionId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    _argIndex = 3;
    _statement.bindLong(_argIndex, offset);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ConversationEntity>>() {
      @Override
      @NonNull
      public List<ConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Decoding matches getAll field for field, including the null checks on the three
          // nullable columns.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
          final int _cursorIndexOfRagState = CursorUtil.getColumnIndexOrThrow(_cursor, "rag_state");
          final int _cursorIndexOfVoteStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "vote_status");
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ConversationEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final String _tmpSequenceId;
            if (_cursor.isNull(_cursorIndexOfSequenceId)) {
              _tmpSequenceId = null;
            } else {
              _tmpSequenceId = _cursor.getString(_cursorIndexOfSequenceId);
            }
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final ConversationMessageType _tmpMessageType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfMessageType);
            _tmpMessageType = messageTypeConverter.toMessageType(_tmp);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpReference;
            if (_cursor.isNull(_cursorIndexOfReference)) {
              _tmpReference = null;
            } else {
              _tmpReference = _cursor.getString(_cursorIndexOfReference);
            }
            final RagStateType _tmpRagState;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfRagState);
            _tmpRagState = ragStateConverter.toRagState(_tmp_1);
            final ConversationVoteStatus _tmpVoteStatus;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfVoteStatus);
            _tmpVoteStatus = voteStatusConverter.toVoteStatus(_tmp_2);
            _item = new ConversationEntity(_tmpId,_tmpBookId,_tmpSessionId,_tmpSequenceId,_tmpContent,_tmpMessageType,_tmpCreatedAt,_tmpReference,_tmpRagState,_tmpVoteStatus);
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

  // Returns one book's whole history, oldest first. Rows with a NULL session_id are included,
  // because only book_id is filtered.
  @Override
  public Object getByBookId(@NonNull final String bookId,
      final Continuation<? super List<ConversationEntity>> $completion) {
    final String _sql = "SELECT * FROM conversations WHERE book_id = ? ORDER BY created_at ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, bookId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ConversationEntity>>() {
      @Override
      @NonNull
      public List<ConversationEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Same mapping as the other readers. An unknown book id produces an empty list.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "book_id");
          final int _cursorIndexOfSessionId = CursorUtil.getColumnIndexOrThrow(_cursor, "session_id");
          final int _cursorIndexOfSequenceId = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence_id");
          final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
          final int _cursorIndexOfMessageType = CursorUtil.getColumnIndexOrThrow(_cursor, "message_type");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final int _cursorIndexOfReference = CursorUtil.getColumnIndexOrThrow(_cursor, "reference");
          final int _cursorIndexOfRagState = CursorUtil.getColumnIndexOrThrow(_cursor, "rag_state");
          final int _cursorIndexOfVoteStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "vote_status");
          final List<ConversationEntity> _result = new ArrayList<ConversationEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ConversationEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final String _tmpSessionId;
            if (_cursor.isNull(_cursorIndexOfSessionId)) {
              _tmpSessionId = null;
            } else {
              _tmpSessionId = _cursor.getString(_cursorIndexOfSessionId);
            }
            final String _tmpSequenceId;
            if (_cursor.isNull(_cursorIndexOfSequenceId)) {
              _tmpSequenceId = null;
            } else {
              _tmpSequenceId = _cursor.getString(_cursorIndexOfSequenceId);
            }
            final String _tmpContent;
            _tmpContent = _cursor.getString(_cursorIndexOfContent);
            final ConversationMessageType _tmpMessageType;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfMessageType);
            _tmpMessageType = messageTypeConverter.toMessageType(_tmp);
            final long _tmpCreatedAt;
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
            final String _tmpReference;
            if (_cursor.isNull(_cursorIndexOfReference)) {
              _tmpReference = null;
            } else {
              _tmpReference = _cursor.getString(_cursorIndexOfReference);
            }
            final RagStateType _tmpRagState;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfRagState);
            _tmpRagState = ragStateConverter.toRagState(_tmp_1);
            final ConversationVoteStatus _tmpVoteStatus;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfVoteStatus);
            _tmpVoteStatus = voteStatusConverter.toVoteStatus(_tmp_2);
            _item = new ConversationEntity(_tmpId,_tmpBookId,_tmpSessionId,_tmpSequenceId,_tmpContent,_tmpMessageType,_tmpCreatedAt,_tmpReference,_tmpRagState,_tmpVoteStatus);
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

  // Moves every message from oldBookId to newBookId in a single statement. If no row matches,
  // nothing changes and no error is raised. If newBookId already has messages, the moved ones join
  // them, and a later getByBookId interleaves both sets by created_at.
  @Override
  public Object replaceBookIds(@NonNull final String oldBookId, @NonNull final String newBookId,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfReplaceBookIds.acquire();
        int _argIndex = 1;
        // The new id is bound first because SET comes before WHERE in the SQL. Swapping the two
        // bindings would move rows in the opposite direction.
        _stmt.bindString(_argIndex, newBookId);
        _argIndex = 2;
        _stmt.bindString(_argIndex, oldBookId);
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
          __preparedStmtOfReplaceBookIds.release(_stmt);
        }
      }
    }, $completion);
  }

  // No types have to be supplied to this class from outside, because the three converters it uses
  // are built by its own field initializers. So the list is empty.
  @NonNull
  public static List<Class<?>> getRequiredTypes() {
    return Collections.emptyList();
  }
}
