package app.cache.db;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.e0_2;
import androidx.room.g0_2;

import com.solviria.data.db.entity.ReadingIntervalRecordEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class ReadingIntervalRecordDaoImpl implements ReadingIntervalRecordDao {
  private final RoomDatabase __db;

  private final androidx.room.i_2<ReadingIntervalRecordEntity> __insertAdapterOfReadingIntervalRecordEntity;

  private final g0_2 __preparedStmtOfUpdateStatus;

  private final g0_2 __preparedStmtOfUpdateEndTime;

  private final g0_2 __preparedStmtOfFinishInterval;

  private final g0_2 __preparedStmtOfDeleteInvalid;

  public ReadingIntervalRecordDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfReadingIntervalRecordEntity = new androidx.room.i_2<ReadingIntervalRecordEntity>(__db) {
      @Override
      protected String e() {
        // nullif turns an id of 0 into NULL, so SQLite assigns a new rowid for entities that have
        // not been saved yet. INSERT OR ABORT fails the insert on a constraint conflict rather
        // than replacing the existing row.
        return "INSERT OR ABORT INTO `reading_interval_record` (`id`,`bookId`,`startTime`,`endTime`,`status`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void j(final o3.g_2 statement,
          final ReadingIntervalRecordEntity entity) {
        statement.g(1, entity.getId());
        statement.h0(2, entity.getBookId());
        statement.g(3, entity.getStartTime());
        statement.g(4, entity.getEndTime());
        statement.g(5, entity.getStatus());
      }
    };
    this.__preparedStmtOfUpdateStatus = new g0_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE reading_interval_record SET status = ? WHERE status = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateEndTime = new g0_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE reading_interval_record SET endTime = ? WHERE id = ? AND status = ?";
        return _query;
      }
    };
    this.__preparedStmtOfFinishInterval = new g0_2(__db) {
      @Override
      public String e() {
        final String _query = "UPDATE reading_interval_record SET endTime = ?, status = ? WHERE id = ? AND status = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteInvalid = new g0_2(__db) {
      @Override
      public String e() {
        final String _query = "DELETE FROM reading_interval_record WHERE status = ? AND endTime <= startTime";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insert(final ReadingIntervalRecordEntity record,
      final nr.c_2<? super Long> continuation) {
    return CoroutinesRoom.c(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.h();
        try {
          // Returns the rowid of the inserted row.
          final Long _result = __insertAdapterOfReadingIntervalRecordEntity.m(record);
          __db.U();
          return _result;
        } finally {
          __db.r();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteByIds(final List<Long> ids, final nr.c_2<? super jr.r_2> continuation) {
    return CoroutinesRoom.c(__db, true, new Callable<jr.r_2>() {
      @Override
      public jr.r_2 call() throws Exception {
        // The SQL is built on every call because the number of placeholders depends on the list
        // size, so it cannot use a shared prepared statement. With an empty list, SQLite's "IN ()"
        // matches nothing.
        final StringBuilder _stringBuilder = androidx.room.util.n_2.b();
        _stringBuilder.append("DELETE FROM reading_interval_record WHERE id IN (");
        androidx.room.util.n_2.a(_stringBuilder, ids.size());
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final o3.g_2 _stmt = __db.k(_sql);
        int _argIndex = 1;
        // Ids bind from index 1 in list order, matching the generated placeholders.
        for (long _item : ids) {
          _stmt.g(_argIndex, _item);
          _argIndex++;
        }
        __db.h();
        try {
          _stmt.s();
          __db.U();
          return jr.r_2.a;
        } finally {
          __db.r();
        }
      }
    }, continuation);
  }

  @Override
  public Object updateStatus(final int fromStatus, final int toStatus,
      final nr.c_2<? super jr.r_2> continuation) {
    return CoroutinesRoom.c(__db, true, new Callable<jr.r_2>() {
      @Override
      public jr.r_2 call() throws Exception {
        final o3.g_2 _stmt = __preparedStmtOfUpdateStatus.b();
        // toStatus goes to placeholder 1 (SET) and fromStatus to placeholder 2 (WHERE). Swapping
        // the two would move rows in the opposite direction.
        _stmt.g(1, toStatus);
        _stmt.g(2, fromStatus);
        try {
          __db.h();
          try {
            _stmt.s();
            __db.U();
            return jr.r_2.a;
          } finally {
            __db.r();
          }
        } finally {
          // The shared statement is handed back in every case, including failure, so later calls
          // can reuse it.
          __preparedStmtOfUpdateStatus.h(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteByStatus(final int status, final nr.c_2<? super jr.r_2> continuation) {
    return CoroutinesRoom.c(__db, true, new Callable<jr.r_2>() {
      @Override
      public jr.r_2 call() throws Exception {
        // The method is named for a status, but the statement also requires endTime <= startTime.
        // Only zero-length or inverted intervals with that status are deleted; valid ones are
        // kept.
        final o3.g_2 _stmt = __preparedStmtOfDeleteInvalid.b();
        _stmt.g(1, status);
        try {
          __db.h();
          try {
            _stmt.s();
            __db.U();
            return jr.r_2.a;
          } finally {
            __db.r();
          }
        } finally {
          __preparedStmtOfDeleteInvalid.h(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getById(final long id, final nr.c_2<? super ReadingIntervalRecordEntity> continuation) {
    final String _sql = "SELECT * FROM reading_interval_record WHERE id = ? LIMIT 1";
    final e0_2 _statement = e0_2.j(_sql, 1);
    _statement.g(1, id);
    final CancellationSignal _cancellationSignal = androidx.room.util.b_2.a();
    return CoroutinesRoom.b(__db, false, _cancellationSignal, new Callable<ReadingIntervalRecordEntity>() {
      @Override
      public ReadingIntervalRecordEntity call() throws Exception {
        final Cursor _cursor = androidx.room.util.b_2.g(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = androidx.room.util.a_2.e(_cursor, "id");
          final int _cursorIndexOfBookId = androidx.room.util.a_2.e(_cursor, "bookId");
          final int _cursorIndexOfStartTime = androidx.room.util.a_2.e(_cursor, "startTime");
          final int _cursorIndexOfEndTime = androidx.room.util.a_2.e(_cursor, "endTime");
          final int _cursorIndexOfStatus = androidx.room.util.a_2.e(_cursor, "status");
          final ReadingIntervalRecordEntity _result;
          // Returns null when no row has this id.
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final long _tmpEndTime;
            _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            _result = new ReadingIntervalRecordEntity(_tmpId,_tmpBookId,_tmpStartTime,_tmpEndTime,_tmpStatus);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // Releases the query's bound arguments after the cursor is closed, on success or
          // failure.
          _statement.r();
        }
      }
    }, continuation);
  }

  @Override
  public Object finishInterval(final long id, final long endTime, final int oldStatus,
      final int newStatus, final nr.c_2<? super jr.r_2> continuation) {
    return CoroutinesRoom.c(__db, true, new Callable<jr.r_2>() {
      @Override
      public jr.r_2 call() throws Exception {
        // endTime and status are changed in one statement, so no reader sees the new end time with
        // the old status.
        final o3.g_2 _stmt = __preparedStmtOfFinishInterval.b();
        _stmt.g(1, endTime);
        _stmt.g(2, newStatus);
        _stmt.g(3, id);
        // oldStatus guards the WHERE clause, so the row is only finished if it is still in that
        // status. If the status has already changed, the update affects no rows and fails
        // silently.
        _stmt.g(4, oldStatus);
        try {
          __db.h();
          try {
            _stmt.s();
            __db.U();
            return jr.r_2.a;
          } finally {
            __db.r();
          }
        } finally {
          __preparedStmtOfFinishInterval.h(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object updateEndTime(final long id, final long endTime, final int running,
      final nr.c_2<? super jr.r_2> continuation) {
    return CoroutinesRoom.c(__db, true, new Callable<jr.r_2>() {
      @Override
      public jr.r_2 call() throws Exception {
        final o3.g_2 _stmt = __preparedStmtOfUpdateEndTime.b();
        _stmt.g(1, endTime);
        _stmt.g(2, id);
        // The end time moves only while the row still has the given status. Once the row is
        // finished, later calls do nothing.
        _stmt.g(3, running);
        try {
          __db.h();
          try {
            _stmt.s();
            __db.U();
            return jr.r_2.a;
          } finally {
            __db.r();
          }
        } finally {
          __preparedStmtOfUpdateEndTime.h(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getPendingByStatusAndBusinessStates(final int status,
      final List<Integer> businessStates,
      final nr.c_2<? super List<ReadingIntervalRecordEntity>> continuation) {
    final StringBuilder _stringBuilder = androidx.room.util.n_2.b();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT r.*");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM reading_interval_record r");
    _stringBuilder.append("\n");
    // The inner join drops intervals whose bookId has no matching row in books, even if their
    // status matches.
    _stringBuilder.append("        INNER JOIN books b");
    _stringBuilder.append("\n");
    _stringBuilder.append("            ON r.bookId = b.book_id");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE r.status = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    // Zero-length and inverted intervals are never returned as pending.
    _stringBuilder.append("            AND r.endTime > r.startTime");
    _stringBuilder.append("\n");
    _stringBuilder.append("            AND b.book_sync_state IN (");
    final int _inputSize = businessStates.size();
    androidx.room.util.n_2.a(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    // Oldest intervals come first, so callers process them in chronological order.
    _stringBuilder.append("        ORDER BY r.startTime ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // One placeholder for status plus one per business state. The states bind from index 2 on.
    final int _argCount = 1 + _inputSize;
    final e0_2 _statement = e0_2.j(_sql, _argCount);
    int _argIndex = 1;
    _statement.g(_argIndex, status);
    _argIndex = 2;
    for (int _item : businessStates) {
      _statement.g(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = androidx.room.util.b_2.a();
    return CoroutinesRoom.b(__db, false, _cancellationSignal, new Callable<List<ReadingIntervalRecordEntity>>() {
      @Override
      public List<ReadingIntervalRecordEntity> call() throws Exception {
        final Cursor _cursor = androidx.room.util.b_2.g(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = androidx.room.util.a_2.e(_cursor, "id");
          final int _cursorIndexOfBookId = androidx.room.util.a_2.e(_cursor, "bookId");
          final int _cursorIndexOfStartTime = androidx.room.util.a_2.e(_cursor, "startTime");
          final int _cursorIndexOfEndTime = androidx.room.util.a_2.e(_cursor, "endTime");
          final int _cursorIndexOfStatus = androidx.room.util.a_2.e(_cursor, "status");
          // The list is sized to the row count in advance, and it is empty, never null, when
          // nothing matches.
          final List<ReadingIntervalRecordEntity> _result = new ArrayList<ReadingIntervalRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ReadingIntervalRecordEntity _item;
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            final String _tmpBookId;
            _tmpBookId = _cursor.getString(_cursorIndexOfBookId);
            final long _tmpStartTime;
            _tmpStartTime = _cursor.getLong(_cursorIndexOfStartTime);
            final long _tmpEndTime;
            _tmpEndTime = _cursor.getLong(_cursorIndexOfEndTime);
            final int _tmpStatus;
            _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
            _item = new ReadingIntervalRecordEntity(_tmpId,_tmpBookId,_tmpStartTime,_tmpEndTime,_tmpStatus);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.r();
        }
      }
    }, continuation);
  }

  // Sums the part of each matching interval that lies inside [from, to].
  @Override
  public Object sumDurationInRange(final long from, final long to, final List<Integer> statuses,
      final nr.c_2<? super Long> continuation) {
    final StringBuilder _stringBuilder = androidx.room.util.n_2.b();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT COALESCE(SUM(");
    _stringBuilder.append("\n");
    // The first CASE picks the smaller of endTime and to, and the second picks the larger of
    // startTime and from. Their difference is the overlap with the range. For example, an interval
    // 100..500 with from=200 and to=400 adds 400-200=200.
    _stringBuilder.append("            (CASE");
    _stringBuilder.append("\n");
    _stringBuilder.append("                WHEN endTime < ");
    _stringBuilder.append("?");
    _stringBuilder.append(" THEN endTime");
    _stringBuilder.append("\n");
    _stringBuilder.append("                ELSE ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("            END) -");
    _stringBuilder.append("\n");
    _stringBuilder.append("            (CASE");
    _stringBuilder.append("\n");
    _stringBuilder.append("                WHEN startTime > ");
    _stringBuilder.append("?");
    _stringBuilder.append(" THEN startTime");
    _stringBuilder.append("\n");
    _stringBuilder.append("                ELSE ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("            END)");
    _stringBuilder.append("\n");
    // COALESCE turns the NULL that SUM gives over zero rows into 0, so an empty match yields 0
    // rather than null.
    _stringBuilder.append("        ), 0)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM reading_interval_record");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE status IN (");
    final int _inputSize = statuses.size();
    androidx.room.util.n_2.a(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    // These bounds keep only intervals that really overlap [from, to], so no row can add a
    // negative overlap. Intervals that only touch the range at one edge are excluded; they would
    // add 0 anyway.
    _stringBuilder.append("            AND endTime > startTime");
    _stringBuilder.append("\n");
    _stringBuilder.append("            AND startTime < ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("            AND endTime > ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    // Placeholders appear as four in the CASE expressions, then one per status, then two in the
    // WHERE bounds. The bind order below must follow that: to, to, from, from, the statuses, to,
    // from.
    final int _argCount = 4 + _inputSize + 2;
    final e0_2 _statement = e0_2.j(_sql, _argCount);
    int _argIndex = 1;
    _statement.g(_argIndex, to);
    _argIndex = 2;
    _statement.g(_argIndex, to);
    _argIndex = 3;
    _statement.g(_argIndex, from);
    _argIndex = 4;
    _statement.g(_argIndex, from);
    _argIndex = 5;
    for (int _item : statuses) {
      _statement.g(_argIndex, _item);
      _argIndex++;
    }
    _argIndex = 5 + _inputSize;
    _statement.g(_argIndex, to);
    _argIndex = 5 + _inputSize + 1;
    _statement.g(_argIndex, from);
    final CancellationSignal _cancellationSignal = androidx.room.util.b_2.a();
    return CoroutinesRoom.b(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = androidx.room.util.b_2.g(__db, _statement, false, null);
        try {
          final Long _result;
          // An aggregate query always returns one row; the 0L branch is a fallback only.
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
          _statement.r();
        }
      }
    }, continuation);
  }
}
