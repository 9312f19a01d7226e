/*
 * Room-style data access for a queue of pending events and a retry-state row in SQLite. Events go
 * in through insert and come out oldest first by local_id through getOldestEvents or
 * findOldestUnprotected. deleteByIds and deleteOlderThan remove them, and the latter spares a list
 * of protected ids. The aggregate queries give the row count, highest id, earliest creation time
 * and total payload bytes, each 0 on an empty table. Each write runs in its own transaction, and
 * each method first asserts that it is not inside a suspending transaction.
 */
package data.eventlog;

import androidx.room.util.CursorUtil;
import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;

import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PendingEventDao implements ElkEventDao {
  private final RoomDatabase database;

  private final EntityInsertionAdapter<ElkEventEntity> pendingEventInsertAdapter;

  private final EntityInsertionAdapter<ElkRetryStateEntity> retryStateInsertAdapter;

  public PendingEventDao(RoomDatabase database) {
    this.database = database;
    this.pendingEventInsertAdapter = new EntityInsertionAdapter<ElkEventEntity>(database) {
      @Override
      protected String createQuery() {
        // nullif(?, 0) binds NULL when local_id is 0, so an unsaved entity does not store id 0 and
        // takes whatever id SQLite assigns instead. A nonzero id that already exists makes INSERT
        // OR ABORT fail the statement.
        return "INSERT OR ABORT INTO `elk_pending_event` (`local_id`,`payload_json`,`created_at_ms`,`payload_bytes`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, ElkEventEntity entity) {
        statement.bindLong(1, entity.getLocalId());
        statement.bindString(2, entity.getPayloadJson());
        statement.bindLong(3, entity.getCreatedAtMs());
        statement.bindLong(4, entity.getPayloadBytes());
      }
    };
    this.retryStateInsertAdapter = new EntityInsertionAdapter<ElkRetryStateEntity>(database) {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE turns this into an upsert: a state whose id already exists replaces
        // that row, which is how updateRetryState overwrites the row that getRetryState reads.
        return "INSERT OR REPLACE INTO `elk_retry_state` (`id`,`attempt_count`,`next_allowed_at_ms`,`cooling_down`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(SupportSQLiteStatement statement, ElkRetryStateEntity entity) {
        statement.bindLong(1, entity.getId());
        statement.bindLong(2, entity.getAttemptCount());
        statement.bindLong(3, entity.getNextAllowedAtMs());
        // SQLite has no boolean type, so cooling_down is stored as 1 or 0, and getRetryState reads
        // any nonzero value as true.
        final int _tmp = entity.isCoolingDown() ? 1 : 0;
        statement.bindLong(4, _tmp);
      }
    };
  }

  /**
   * Every column binds directly as a long or a String, and the boolean is mapped by hand, so there
   * are no type converters to register.
   */
  public static List<Class<?>> getRequiredTypeConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final ElkEventEntity entity) {
    // assertNotSuspendingTransaction throws if the call is made inside a suspending transaction,
    // so this blocking write is refused there.
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // Returns the inserted row's id as reported by SQLite. The transaction commits only if the
      // insert did not throw, because endTransaction in finally rolls back when it was never
      // marked successful.
      final long _result = this.pendingEventInsertAdapter.insertAndReturnId(entity);
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void updateRetryState(final ElkRetryStateEntity state) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      this.retryStateInsertAdapter.insert(state);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public ElkRetryStateEntity getRetryState() {
    // Only the row with id 1 is read, so the retry state must be saved under id 1 to be found, and
    // with no such row the method returns null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM elk_retry_state WHERE id = 1", 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      // Column indexes are looked up by name once before reading, and a missing column throws
      // rather than reading the wrong field.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAttemptCount = CursorUtil.getColumnIndexOrThrow(_cursor, "attempt_count");
      final int _cursorIndexOfNextAllowedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "next_allowed_at_ms");
      final int _cursorIndexOfCoolingDown = CursorUtil.getColumnIndexOrThrow(_cursor, "cooling_down");
      final ElkRetryStateEntity _result;
      if (_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final int _tmpAttemptCount;
        _tmpAttemptCount = _cursor.getInt(_cursorIndexOfAttemptCount);
        final long _tmpNextAllowedAtMs;
        _tmpNextAllowedAtMs = _cursor.getLong(_cursorIndexOfNextAllowedAtMs);
        final boolean _tmpCoolingDown;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfCoolingDown);
        _tmpCoolingDown = _tmp != 0;
        _result = new ElkRetryStateEntity(_tmpId, _tmpAttemptCount, _tmpNextAllowedAtMs, _tmpCoolingDown);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the pooled query object are released even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ElkEventEntity> getOldestEvents(final int limit) {
    // The limit is a bound argument. SQLite treats a negative LIMIT as no limit, so -1 returns
    // every pending event, oldest first.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM elk_pending_event ORDER BY local_id ASC LIMIT ?", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_ms");
      final int _cursorIndexOfPayloadBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_bytes");
      // The list is sized to the cursor count up front, and an empty table gives an empty list,
      // not null.
      final List<ElkEventEntity> _result = new ArrayList<ElkEventEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final ElkEventEntity _item;
        final long _tmpLocalId;
        _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
        final String _tmpPayloadJson;
        _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        final long _tmpCreatedAtMs;
        _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
        final long _tmpPayloadBytes;
        _tmpPayloadBytes = _cursor.getLong(_cursorIndexOfPayloadBytes);
        _item = new ElkEventEntity(_tmpLocalId, _tmpPayloadJson, _tmpCreatedAtMs, _tmpPayloadBytes);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteByIds(final List<Long> ids) {
    this.database.assertNotSuspendingTransaction();
    // The IN list gets one placeholder per id, so three ids build IN (?,?,?), bound at positions 1
    // to 3.
    final StringBuilder _sb = StringUtil.newStringBuilder();
    _sb.append("DELETE FROM elk_pending_event WHERE local_id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    final SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
    int _argIndex = 1;
    for (Long _item : ids) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    this.database.beginTransaction();
    try {
      // Returns how many rows were deleted, and ids that no longer exist are not counted.
      final int _result = _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public int count() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM elk_pending_event", 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp;
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ElkEventEntity findOldestUnprotected(final List<Long> protectedIds) {
    // Builds NOT IN with one placeholder per protected id. It returns the row with the lowest
    // local_id outside that set, or null when the table is empty or every row is protected.
    final StringBuilder _sb = StringUtil.newStringBuilder();
    _sb.append("SELECT * FROM elk_pending_event WHERE local_id NOT IN (");
    final int _inputSize = protectedIds.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(") ORDER BY local_id ASC LIMIT 1");
    final String _sql = _sb.toString();
    // The argument count must match the placeholders, which here are only the protected ids.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : protectedIds) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "local_id");
      final int _cursorIndexOfPayloadJson = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_json");
      final int _cursorIndexOfCreatedAtMs = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at_ms");
      final int _cursorIndexOfPayloadBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "payload_bytes");
      final ElkEventEntity _result;
      if (_cursor.moveToFirst()) {
        final long _tmpLocalId;
        _tmpLocalId = _cursor.getLong(_cursorIndexOfLocalId);
        final String _tmpPayloadJson;
        _tmpPayloadJson = _cursor.getString(_cursorIndexOfPayloadJson);
        final long _tmpCreatedAtMs;
        _tmpCreatedAtMs = _cursor.getLong(_cursorIndexOfCreatedAtMs);
        final long _tmpPayloadBytes;
        _tmpPayloadBytes = _cursor.getLong(_cursorIndexOfPayloadBytes);
        _result = new ElkEventEntity(_tmpLocalId, _tmpPayloadJson, _tmpCreatedAtMs, _tmpPayloadBytes);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int deleteOlderThan(final long cutoffMs, final List<Long> protectedIds) {
    this.database.assertNotSuspendingTransaction();
    final StringBuilder _sb = StringUtil.newStringBuilder();
    // The cutoff takes placeholder 1, so the protected ids bind from position 2 on. With cutoffMs
    // 1000 and ids [5, 9], this deletes rows created before 1000 except local_id 5 and 9.
    _sb.append("DELETE FROM elk_pending_event WHERE created_at_ms < ");
    _sb.append("?");
    _sb.append(" AND local_id NOT IN (");
    final int _inputSize = protectedIds.size();
    StringUtil.appendPlaceholders(_sb, _inputSize);
    _sb.append(")");
    final String _sql = _sb.toString();
    final SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, cutoffMs);
    _argIndex = 2;
    for (Long _item : protectedIds) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    this.database.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public long getMaxLocalId() {
    // COALESCE turns the NULL that MAX gives on an empty table into 0, so an empty queue reports
    // 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COALESCE(MAX(local_id), 0) FROM elk_pending_event", 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        final long _tmp;
        _tmp = _cursor.getLong(0);
        _result = _tmp;
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getEarliestCreatedAt() {
    // MIN is NULL on an empty table; COALESCE turns it into 0 like the other aggregates here.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COALESCE(MIN(created_at_ms), 0) FROM elk_pending_event", 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      return _cursor.moveToFirst() ? _cursor.getLong(0) : 0L;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long getTotalBytes() {
    // Sums payload_bytes over all pending events, giving 0 when the table is empty. Rows of 100
    // and 250 bytes give 350.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COALESCE(SUM(payload_bytes), 0) FROM elk_pending_event", 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(this.database, _statement, false, null);
    try {
      final long _result;
      if (_cursor.moveToFirst()) {
        final long _tmp;
        _tmp = _cursor.getLong(0);
        _result = _tmp;
      } else {
        _result = 0L;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
