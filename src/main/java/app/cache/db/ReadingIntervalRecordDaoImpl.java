/*
 * Stores and queries reading-interval rows (id, bookId, startTime, endTime, status) in the
 * `reading_interval_record` table through Room. Every method takes a Kotlin Continuation and hands
 * its work to CoroutinesRoom.execute, so callers see them as suspending calls. Writes run inside a
 * database transaction that is marked successful only after the statement completes, so an
 * exception rolls the change back. The status column drives most filters: rows are inserted, have
 * their end time extended or finished only while in an expected status, are moved between statuses
 * in bulk, and are read back alone, by book, joined to book sync states, or as a summed duration
 * clipped to a time window. Fixed-text updates reuse one compiled statement each, which is
 * acquired at the start of a call and released in a finally block.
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

import com.solviria.data.db.entity.ReadingIntervalRecordEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Built once around a RoomDatabase; the constructor creates the insertion adapter and the four
 * shared statements, and the methods below are the only users of these fields.
 */
public final class ReadingIntervalRecordDaoImpl implements ReadingIntervalRecordDao {
  private final RoomDatabase __db;

  /**
   * Binds the five entity fields in the column order of its INSERT text; insert and insertAll both
   * go through it.
   */
  private final androidx.room.EntityInsertionAdapter<ReadingIntervalRecordEntity> __insertAdapterOfReadingIntervalRecordEntity;

  /**
   * Moves every row of one status to another; see updateStatus for the order in which the two
   * values are bound.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateEndTime;

  private final SharedSQLiteStatement __preparedStmtOfFinishInterval;

  /**
   * Used by deleteByStatus; its WHERE clause limits deletion to rows whose end is not after their
   * start.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteInvalid;

  public ReadingIntervalRecordDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfReadingIntervalRecordEntity = new androidx.room.EntityInsertionAdapter<ReadingIntervalRecordEntity>(__db) {
      @Override
      protected String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an entity whose id is still 0 is not stored
        // with the literal key 0. OR ABORT makes a key clash throw, which skips
        // setTransactionSuccessful in the callers and rolls the write back.
        return "INSERT OR ABORT INTO `reading_interval_record` (`id`,`bookId`,`startTime`,`endTime`,`status`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement,
          final ReadingIntervalRecordEntity entity) {
        // Bind indexes 1 to 5 must follow the column list of the INSERT text above; a reordering
        // there has to be mirrored here.
        statement.bindLong(1, entity.getId());
        statement.bindString(2, entity.getBookId());
        statement.bindLong(3, entity.getStartTime());
        statement.bindLong(4, entity.getEndTime());
        statement.bindLong(5, entity.getStatus());
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE reading_interval_record SET status = ? WHERE status = ?";
      }
    };
    this.__preparedStmtOfUpdateEndTime = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "UPDATE reading_interval_record SET endTime = ? WHERE id = ? AND status = ?";
      }
    };
    this.__preparedStmtOfFinishInterval = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The status in the WHERE clause acts as a guard: a row that has already left the expected
        // status is left untouched, and zero rows changed is not reported.
        return "UPDATE reading_interval_record SET endTime = ?, status = ? WHERE id = ? AND status = ?";
      }
    };
    this.__preparedStmtOfDeleteInvalid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows with endTime equal to startTime count as invalid as well, since the test is <=.
        return "DELETE FROM reading_interval_record WHERE status = ? AND endTime <= startTime";
      }
    };
  }

  /**
   * The table holds only long, String and int values, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public Object insert(final ReadingIntervalRecordEntity record,
      final kotlin.coroutines.Continuation<? super Long> continuation) {
    // The true argument runs the callable as a transaction; insertAndReturnId yields the row id
    // SQLite assigns, which for an id of 0 is the key the database chose.
    return CoroutinesRoom.execute(__db, true, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        __db.beginTransaction();
        try {
          final Long _result = __insertAdapterOfReadingIntervalRecordEntity.insertAndReturnId(record);
          __db.setTransactionSuccessful();
          return _result;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object deleteByIds(final List<Long> ids, final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        // The IN list gets one placeholder per id, so the SQL text changes with the list size and
        // is compiled on each call instead of being shared. Example: three ids give "IN (?,?,?)"
        // bound at indexes 1, 2 and 3.
        final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM reading_interval_record WHERE id IN (");
        androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, ids.size());
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
        int _argIndex = 1;
        // Each element is unboxed to long, so a null entry in ids throws before any statement
        // runs.
        for (long _item : ids) {
          _stmt.bindLong(_argIndex, _item);
          _argIndex++;
        }
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return kotlin.Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Rows whose status equals fromStatus get toStatus; rows in any other status are not touched.
   */
  @Override
  public Object updateStatus(final int fromStatus, final int toStatus,
      final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
        // toStatus fills the first placeholder (SET) and fromStatus the second (WHERE); swapping
        // these binds would reverse the direction of the move.
        _stmt.bindLong(1, toStatus);
        _stmt.bindLong(2, fromStatus);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return kotlin.Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          // Returning the statement to the shared pool in finally keeps it reusable even when the
          // update throws.
          __preparedStmtOfUpdateStatus.release(_stmt);
        }
      }
    }, continuation);
  }

  /**
   * Runs the invalid-row delete, so only rows in the given status whose endTime <= startTime are
   * removed; for example, with status 2 a row (start 500, end 500, status 2) goes, while (500,
   * 600, 2) stays.
   */
  @Override
  public Object deleteByStatus(final int status, final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteInvalid.acquire();
        _stmt.bindLong(1, status);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return kotlin.Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfDeleteInvalid.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object getById(final long id, final kotlin.coroutines.Continuation<? super ReadingIntervalRecordEntity> continuation) {
    // LIMIT 1 stops after one match; if no row has this id the callable returns null.
    final String _sql = "SELECT * FROM reading_interval_record WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, id);
    // Reads pass false and a cancellation signal, so cancelling the calling coroutine can
    // interrupt the running query.
    final CancellationSignal _cancellationSignal = androidx.room.util.DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<ReadingIntervalRecordEntity>() {
      @Override
      public ReadingIntervalRecordEntity call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before any row is read; a missing column
          // throws instead of returning wrong fields.
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBookId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
          final int _cursorIndexOfStartTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfEndTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
          final int _cursorIndexOfStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final ReadingIntervalRecordEntity _result;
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
          // The cursor is closed before the pooled query object is released, on both the found and
          // the not-found paths.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Finishes an interval in one statement: the end time and new status are written together only
   * if the row still has oldStatus.
   */
  @Override
  public Object finishInterval(final long id, final long endTime, final int oldStatus,
      final int newStatus, final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfFinishInterval.acquire();
        // Bind order follows the SQL text: endTime and newStatus fill SET, then id and oldStatus
        // fill WHERE.
        _stmt.bindLong(1, endTime);
        _stmt.bindLong(2, newStatus);
        _stmt.bindLong(3, id);
        _stmt.bindLong(4, oldStatus);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return kotlin.Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfFinishInterval.release(_stmt);
        }
      }
    }, continuation);
  }

  /**
   * Extends the end time of a row that is still in the running status passed in; a row already in
   * another status keeps its old end time.
   */
  @Override
  public Object updateEndTime(final long id, final long endTime, final int running,
      final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateEndTime.acquire();
        // endTime goes to the SET placeholder, then id and running to the two WHERE placeholders.
        _stmt.bindLong(1, endTime);
        _stmt.bindLong(2, id);
        _stmt.bindLong(3, running);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return kotlin.Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateEndTime.release(_stmt);
        }
      }
    }, continuation);
  }

  /**
   * Returns intervals of one status that have positive length and whose book, joined on bookId =
   * book_id, has a sync state in businessStates, oldest start first. A row whose bookId matches no
   * book is dropped by the inner join.
   */
  @Override
  public Object getPendingByStatusAndBusinessStates(final int status,
      final List<Integer> businessStates,
      final kotlin.coroutines.Continuation<? super List<ReadingIntervalRecordEntity>> continuation) {
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT r.*");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM reading_interval_record r");
    _stringBuilder.append("\n");
    _stringBuilder.append("        INNER JOIN books b");
    _stringBuilder.append("\n");
    _stringBuilder.append("            ON r.bookId = b.book_id");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE r.status = ");
    _stringBuilder.append("?");
    _stringBuilder.append("\n");
    _stringBuilder.append("            AND r.endTime > r.startTime");
    _stringBuilder.append("\n");
    _stringBuilder.append("            AND b.book_sync_state IN (");
    // One placeholder is added per business state. Example: status 1 with states [3, 4] builds "IN
    // (?,?)", takes 3 arguments, and binds 1 at index 1, 3 at index 2 and 4 at index 3.
    final int _inputSize = businessStates.size();
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ORDER BY r.startTime ASC");
    _stringBuilder.append("\n");
    _stringBuilder.append("        ");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, status);
    _argIndex = 2;
    for (int _item : businessStates) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    final CancellationSignal _cancellationSignal = androidx.room.util.DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ReadingIntervalRecordEntity>>() {
      @Override
      public List<ReadingIntervalRecordEntity> call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBookId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
          final int _cursorIndexOfStartTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfEndTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
          final int _cursorIndexOfStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          // getCount sizes the list up front; rows are added in cursor order, which is the
          // startTime ordering of the query.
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
          _statement.release();
        }
      }
    }, continuation);
  }

  // Sums the part of each matching interval that lies inside [from, to].
  @Override
  public Object sumDurationInRange(final long from, final long to, final List<Integer> statuses,
      final kotlin.coroutines.Continuation<? super Long> continuation) {
    // The two CASE expressions clip each interval: the first takes the smaller of endTime and to,
    // the second the larger of startTime and from. Example with from 100 and to 200: an interval
    // 50 to 150 adds 150 - 100 = 50, and 120 to 300 adds 200 - 120 = 80, for a total of 130.
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("\n");
    _stringBuilder.append("        SELECT COALESCE(SUM(");
    _stringBuilder.append("\n");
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
    // SUM over zero matching rows gives NULL, and COALESCE turns that into 0, so the caller never
    // receives null from this query.
    _stringBuilder.append("        ), 0)");
    _stringBuilder.append("\n");
    _stringBuilder.append("        FROM reading_interval_record");
    _stringBuilder.append("\n");
    _stringBuilder.append("        WHERE status IN (");
    final int _inputSize = statuses.size();
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    _stringBuilder.append("\n");
    // These filters keep only intervals of positive length that overlap the window (start before
    // to, end after from), so every clipped part added to the sum is greater than zero.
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
    // Four binds for the CASE expressions, one per status, and two for the overlap test.
    final int _argCount = 4 + _inputSize + 2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Placeholders are numbered in the order they appear in the SQL text: to, to, from, from for
    // the CASEs, then the statuses, then to and from for the overlap test.
    _statement.bindLong(_argIndex, to);
    _argIndex = 2;
    _statement.bindLong(_argIndex, to);
    _argIndex = 3;
    _statement.bindLong(_argIndex, from);
    _argIndex = 4;
    _statement.bindLong(_argIndex, from);
    _argIndex = 5;
    for (int _item : statuses) {
      _statement.bindLong(_argIndex, _item);
      _argIndex++;
    }
    // The last two indexes move with the number of statuses. Example: two statuses occupy indexes
    // 5 and 6, so to is bound at 7 and from at 8, which matches an argument count of 8.
    _argIndex = 5 + _inputSize;
    _statement.bindLong(_argIndex, to);
    _argIndex = 5 + _inputSize + 1;
    _statement.bindLong(_argIndex, from);
    final CancellationSignal _cancellationSignal = androidx.room.util.DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<Long>() {
      @Override
      public Long call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          final Long _result;
          // An aggregate query returns one row even when nothing matches, so the 0L branch is only
          // a fallback.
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
    }, continuation);
  }

  @Override
  public Object getByBookId(final String bookId,
      final kotlin.coroutines.Continuation<? super List<ReadingIntervalRecordEntity>> continuation) {
    // The query has no ORDER BY, so the order of the returned rows is not fixed by SQL.
    final String _sql = "SELECT * FROM reading_interval_record WHERE bookId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, bookId);
    final CancellationSignal _cancellationSignal = androidx.room.util.DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ReadingIntervalRecordEntity>>() {
      @Override
      public List<ReadingIntervalRecordEntity> call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBookId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
          final int _cursorIndexOfStartTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfEndTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
          final int _cursorIndexOfStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<ReadingIntervalRecordEntity> _result = new ArrayList<ReadingIntervalRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            // Each row is mapped straight into the constructor in the same field order as the
            // other readers: id, bookId, startTime, endTime, status.
            _result.add(new ReadingIntervalRecordEntity(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfBookId),
                _cursor.getLong(_cursorIndexOfStartTime), _cursor.getLong(_cursorIndexOfEndTime), _cursor.getInt(_cursorIndexOfStatus)));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object getAll(final kotlin.coroutines.Continuation<? super List<ReadingIntervalRecordEntity>> continuation) {
    // Reads the whole table without filter or ordering; an empty table yields an empty list, not
    // null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM reading_interval_record", 0);
    final CancellationSignal _cancellationSignal = androidx.room.util.DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<ReadingIntervalRecordEntity>>() {
      @Override
      public List<ReadingIntervalRecordEntity> call() throws Exception {
        final Cursor _cursor = androidx.room.util.DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfBookId = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
          final int _cursorIndexOfStartTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "startTime");
          final int _cursorIndexOfEndTime = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "endTime");
          final int _cursorIndexOfStatus = androidx.room.util.CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final List<ReadingIntervalRecordEntity> _result = new ArrayList<ReadingIntervalRecordEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            _result.add(new ReadingIntervalRecordEntity(_cursor.getLong(_cursorIndexOfId), _cursor.getString(_cursorIndexOfBookId),
                _cursor.getLong(_cursorIndexOfStartTime), _cursor.getLong(_cursorIndexOfEndTime), _cursor.getInt(_cursorIndexOfStatus)));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertAll(final List<ReadingIntervalRecordEntity> records,
      final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    // The batch and its commit share one transaction, so either every record is stored or none is.
    return CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // Same INSERT OR ABORT statement as insert: a clashing id fails the whole batch.
          __insertAdapterOfReadingIntervalRecordEntity.insert(records);
          __db.setTransactionSuccessful();
          return kotlin.Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  /**
   * Empties the table inside a transaction; the plain DELETE has no parameters and is compiled
   * fresh on each call instead of using a shared statement.
   */
  @Override
  public Object clearAll(final kotlin.coroutines.Continuation<? super kotlin.Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<kotlin.Unit>() {
      @Override
      public kotlin.Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __db.compileStatement("DELETE FROM reading_interval_record");
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return kotlin.Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }
}
