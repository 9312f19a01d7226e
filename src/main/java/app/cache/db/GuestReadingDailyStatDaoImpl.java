/*
 * Stores and reads per-day reading statistics in the guest_reading_daily_stat table through Room,
 * with each operation exposed as a Kotlin suspend function. The constructor builds two reusable
 * statements on the shared database: an insert-or-replace for writes and an unconditional delete.
 * Writes run their statement inside a database transaction. Reads acquire a pooled query, bind any
 * day strings, and map each row's seven columns into an entity through its constructor, in column
 * order. The pooled query and the cursor are released in finally, and single-row reads return null
 * when no row matches.
 */
package app.cache.db;

import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.DBUtil;

import com.solviria.data.db.entity.GuestReadingDailyStatEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public final class GuestReadingDailyStatDaoImpl implements GuestReadingDailyStatDao {
  /**
   * Database that both statement objects below are built on and that every method opens
   * transactions and cursors against.
   */
  private final RoomDatabase __db;

  /**
   * Reusable insert that binds one entity's seven fields by position. A row that clashes on a
   * unique or primary key is replaced instead of making the insert fail.
   */
  private final androidx.room.EntityInsertionAdapter<GuestReadingDailyStatEntity> __insertionAdapterOfGuestReadingDailyStatEntity;

  /**
   * One compiled DELETE shared across calls. Each acquire must be paired with a release, as
   * deleteAll does in its outer finally.
   */
  private final SharedSQLiteStatement __deleteAdapter;

  public GuestReadingDailyStatDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGuestReadingDailyStatEntity = new androidx.room.EntityInsertionAdapter<GuestReadingDailyStatEntity>(__db) {
      @Override
      protected String createQuery() {
        // The column list fixes the bind positions: day is 1, readingTime 2, targetReadingTime 3,
        // and so on up to notes at 7. A column added here must also be added to bind at the
        // matching position.
        return "INSERT OR REPLACE INTO `guest_reading_daily_stat` (`day`,`readingTime`,`targetReadingTime`,`readingBooks`,`finishedBooks`,`questions`,`notes`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final GuestReadingDailyStatEntity entity) {
        // Positions are one-based. The two time values are ints widened to long by bindLong, and
        // the other five fields are bound as text.
        statement.bindString(1, entity.getDay());
        statement.bindLong(2, entity.getReadingTime());
        statement.bindLong(3, entity.getTargetReadingTime());
        statement.bindString(4, entity.getReadingBooks());
        statement.bindString(5, entity.getFinishedBooks());
        statement.bindString(6, entity.getQuestions());
        statement.bindString(7, entity.getNotes());
      }
    };
    this.__deleteAdapter = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row in the table is removed.
        return "DELETE FROM guest_reading_daily_stat";
      }
    };
  }

  /**
   * Returns an empty list because every column maps directly to a String or an int, so no type
   * converters take part.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Suspend-style entry point: Kotlin passes its continuation last, and the Object result is
   * either the finished value or a suspension marker. The true flag tells CoroutinesRoom this
   * callable is a write that runs in a transaction context.
   */
  @Override
  public Object upsert(final GuestReadingDailyStatEntity entity,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // insert back. The finally makes sure the transaction is closed on every path.
        __db.beginTransaction();
        try {
          __insertionAdapterOfGuestReadingDailyStatEntity.insert(entity);
          __db.setTransactionSuccessful();
          // Unit.INSTANCE is Kotlin's no-value result, which the suspend signature requires.
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is acquired before the transaction begins and released in the outer
        // finally, after endTransaction. That way it returns to the shared slot even when the
        // delete or the commit throws.
        final SupportSQLiteStatement _stmt = __deleteAdapter.acquire();
        try {
          __db.beginTransaction();
          try {
            // The row count from executeUpdateDelete is dropped, so callers learn only whether the
            // call succeeded, not how many rows went.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __deleteAdapter.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final Continuation<? super List<GuestReadingDailyStatEntity>> $completion) {
    // Whole table with no ORDER BY, so rows come back in whatever order SQLite produces.
    // getByDayRange is the method that sorts by day.
    final String _sql = "SELECT * FROM guest_reading_daily_stat";
    // Pooled query with zero bind arguments. It is released in the callable's finally rather than
    // here, because the callable runs later on a database thread.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The signal lets cancelling the coroutine abort the running read. The false passed to execute
    // marks this as a read outside a transaction.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GuestReadingDailyStatEntity>>() {
      @Override
      public List<GuestReadingDailyStatEntity> call() throws Exception {
        // The cursor is opened inside the callable, so it is created on the thread that runs the
        // query. Closing it and releasing the pooled query both happen in finally, in that order.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop. A missing column throws
          // here rather than producing half-filled entities.
          final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
          final int _cursorIndexOfReadingTime = CursorUtil.getColumnIndexOrThrow(_cursor, "readingTime");
          final int _cursorIndexOfTargetReadingTime = CursorUtil.getColumnIndexOrThrow(_cursor, "targetReadingTime");
          final int _cursorIndexOfReadingBooks = CursorUtil.getColumnIndexOrThrow(_cursor, "readingBooks");
          final int _cursorIndexOfFinishedBooks = CursorUtil.getColumnIndexOrThrow(_cursor, "finishedBooks");
          final int _cursorIndexOfQuestions = CursorUtil.getColumnIndexOrThrow(_cursor, "questions");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          // Capacity is preset to the row count. An empty table yields an empty list, never null.
          final List<GuestReadingDailyStatEntity> _result = new ArrayList<GuestReadingDailyStatEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GuestReadingDailyStatEntity _item;
            final String _tmpDay;
            _tmpDay = _cursor.getString(_cursorIndexOfDay);
            final int _tmpReadingTime;
            _tmpReadingTime = _cursor.getInt(_cursorIndexOfReadingTime);
            final int _tmpTargetReadingTime;
            _tmpTargetReadingTime = _cursor.getInt(_cursorIndexOfTargetReadingTime);
            final String _tmpReadingBooks;
            _tmpReadingBooks = _cursor.getString(_cursorIndexOfReadingBooks);
            final String _tmpFinishedBooks;
            _tmpFinishedBooks = _cursor.getString(_cursorIndexOfFinishedBooks);
            final String _tmpQuestions;
            _tmpQuestions = _cursor.getString(_cursorIndexOfQuestions);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            // Constructor arguments follow the table's column order: day, the two time ints, then
            // the four text fields.
            _item = new GuestReadingDailyStatEntity(_tmpDay,_tmpReadingTime,_tmpTargetReadingTime,_tmpReadingBooks,_tmpFinishedBooks,_tmpQuestions,_tmpNotes);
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
  public Object getByDayRange(final String start, final String end,
      final Continuation<? super List<GuestReadingDailyStatEntity>> $completion) {
    // Both bounds are inclusive, and results come back in ascending order. For text days the
    // comparison is character by character: with start "a" and end "c", the rows "a", "b" and "c"
    // match, but "c5" does not because it sorts after "c". The range therefore matches a span of
    // time only when day strings sort in time order.
    final String _sql = "SELECT * FROM guest_reading_daily_stat WHERE day >= ? AND day <= ? ORDER BY day ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // Start fills the lower-bound placeholder and end fills the upper one. If start sorts after
    // end, no row satisfies both conditions and the list is empty.
    int _argIndex = 1;
    _statement.bindString(_argIndex, start);
    _argIndex = 2;
    _statement.bindString(_argIndex, end);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // Same read path as getAll: the cancellable read runs outside a transaction, and the pooled
    // query is released only after the cursor closes.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<GuestReadingDailyStatEntity>>() {
      @Override
      public List<GuestReadingDailyStatEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
          final int _cursorIndexOfReadingTime = CursorUtil.getColumnIndexOrThrow(_cursor, "readingTime");
          final int _cursorIndexOfTargetReadingTime = CursorUtil.getColumnIndexOrThrow(_cursor, "targetReadingTime");
          final int _cursorIndexOfReadingBooks = CursorUtil.getColumnIndexOrThrow(_cursor, "readingBooks");
          final int _cursorIndexOfFinishedBooks = CursorUtil.getColumnIndexOrThrow(_cursor, "finishedBooks");
          final int _cursorIndexOfQuestions = CursorUtil.getColumnIndexOrThrow(_cursor, "questions");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final List<GuestReadingDailyStatEntity> _result = new ArrayList<GuestReadingDailyStatEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final GuestReadingDailyStatEntity _item;
            final String _tmpDay;
            _tmpDay = _cursor.getString(_cursorIndexOfDay);
            final int _tmpReadingTime;
            _tmpReadingTime = _cursor.getInt(_cursorIndexOfReadingTime);
            final int _tmpTargetReadingTime;
            _tmpTargetReadingTime = _cursor.getInt(_cursorIndexOfTargetReadingTime);
            final String _tmpReadingBooks;
            _tmpReadingBooks = _cursor.getString(_cursorIndexOfReadingBooks);
            final String _tmpFinishedBooks;
            _tmpFinishedBooks = _cursor.getString(_cursorIndexOfFinishedBooks);
            final String _tmpQuestions;
            _tmpQuestions = _cursor.getString(_cursorIndexOfQuestions);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            _item = new GuestReadingDailyStatEntity(_tmpDay,_tmpReadingTime,_tmpTargetReadingTime,_tmpReadingBooks,_tmpFinishedBooks,_tmpQuestions,_tmpNotes);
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
  public Object getByDay(final String day,
      final Continuation<? super GuestReadingDailyStatEntity> $completion) {
    // LIMIT 1 keeps at most one row even if the table holds several with this day. When nothing
    // matches, the result is null.
    final String _sql = "SELECT * FROM guest_reading_daily_stat WHERE day = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, day);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GuestReadingDailyStatEntity>() {
      @Override
      public GuestReadingDailyStatEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
          final int _cursorIndexOfReadingTime = CursorUtil.getColumnIndexOrThrow(_cursor, "readingTime");
          final int _cursorIndexOfTargetReadingTime = CursorUtil.getColumnIndexOrThrow(_cursor, "targetReadingTime");
          final int _cursorIndexOfReadingBooks = CursorUtil.getColumnIndexOrThrow(_cursor, "readingBooks");
          final int _cursorIndexOfFinishedBooks = CursorUtil.getColumnIndexOrThrow(_cursor, "finishedBooks");
          final int _cursorIndexOfQuestions = CursorUtil.getColumnIndexOrThrow(_cursor, "questions");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final GuestReadingDailyStatEntity _result;
          // moveToFirst returns false only when the cursor is empty, and that is the single path
          // that produces null.
          if (_cursor.moveToFirst()) {
            final String _tmpDay;
            _tmpDay = _cursor.getString(_cursorIndexOfDay);
            final int _tmpReadingTime;
            _tmpReadingTime = _cursor.getInt(_cursorIndexOfReadingTime);
            final int _tmpTargetReadingTime;
            _tmpTargetReadingTime = _cursor.getInt(_cursorIndexOfTargetReadingTime);
            final String _tmpReadingBooks;
            _tmpReadingBooks = _cursor.getString(_cursorIndexOfReadingBooks);
            final String _tmpFinishedBooks;
            _tmpFinishedBooks = _cursor.getString(_cursorIndexOfFinishedBooks);
            final String _tmpQuestions;
            _tmpQuestions = _cursor.getString(_cursorIndexOfQuestions);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            _result = new GuestReadingDailyStatEntity(_tmpDay,_tmpReadingTime,_tmpTargetReadingTime,_tmpReadingBooks,_tmpFinishedBooks,_tmpQuestions,_tmpNotes);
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

  // Latest stat strictly before the given day.
  @Override
  public Object findByDay(final String day,
      final Continuation<? super GuestReadingDailyStatEntity> $completion) {
    // DESC with LIMIT 1 picks the greatest day below the argument. With days "a", "b" and "d"
    // stored, passing "c" gives "b", while passing "a" gives null because nothing sorts before it.
    // A row equal to the argument is never returned.
    final String _sql = "SELECT * FROM guest_reading_daily_stat WHERE day < ? ORDER BY day DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, day);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GuestReadingDailyStatEntity>() {
      @Override
      public GuestReadingDailyStatEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
          final int _cursorIndexOfReadingTime = CursorUtil.getColumnIndexOrThrow(_cursor, "readingTime");
          final int _cursorIndexOfTargetReadingTime = CursorUtil.getColumnIndexOrThrow(_cursor, "targetReadingTime");
          final int _cursorIndexOfReadingBooks = CursorUtil.getColumnIndexOrThrow(_cursor, "readingBooks");
          final int _cursorIndexOfFinishedBooks = CursorUtil.getColumnIndexOrThrow(_cursor, "finishedBooks");
          final int _cursorIndexOfQuestions = CursorUtil.getColumnIndexOrThrow(_cursor, "questions");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final GuestReadingDailyStatEntity _result;
          // Only the first row is mapped; LIMIT 1 means there can be no second row.
          if (_cursor.moveToFirst()) {
            final String _tmpDay;
            _tmpDay = _cursor.getString(_cursorIndexOfDay);
            final int _tmpReadingTime;
            _tmpReadingTime = _cursor.getInt(_cursorIndexOfReadingTime);
            final int _tmpTargetReadingTime;
            _tmpTargetReadingTime = _cursor.getInt(_cursorIndexOfTargetReadingTime);
            final String _tmpReadingBooks;
            _tmpReadingBooks = _cursor.getString(_cursorIndexOfReadingBooks);
            final String _tmpFinishedBooks;
            _tmpFinishedBooks = _cursor.getString(_cursorIndexOfFinishedBooks);
            final String _tmpQuestions;
            _tmpQuestions = _cursor.getString(_cursorIndexOfQuestions);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            _result = new GuestReadingDailyStatEntity(_tmpDay,_tmpReadingTime,_tmpTargetReadingTime,_tmpReadingBooks,_tmpFinishedBooks,_tmpQuestions,_tmpNotes);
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

  @Override
  public Object getLatest(
      final Continuation<? super GuestReadingDailyStatEntity> $completion) {
    // Returns the row with the greatest day under the column's ordering. On an empty table the
    // cursor has no first row and the result is null.
    final String _sql = "SELECT * FROM guest_reading_daily_stat ORDER BY day DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<GuestReadingDailyStatEntity>() {
      @Override
      public GuestReadingDailyStatEntity call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
          final int _cursorIndexOfReadingTime = CursorUtil.getColumnIndexOrThrow(_cursor, "readingTime");
          final int _cursorIndexOfTargetReadingTime = CursorUtil.getColumnIndexOrThrow(_cursor, "targetReadingTime");
          final int _cursorIndexOfReadingBooks = CursorUtil.getColumnIndexOrThrow(_cursor, "readingBooks");
          final int _cursorIndexOfFinishedBooks = CursorUtil.getColumnIndexOrThrow(_cursor, "finishedBooks");
          final int _cursorIndexOfQuestions = CursorUtil.getColumnIndexOrThrow(_cursor, "questions");
          final int _cursorIndexOfNotes = CursorUtil.getColumnIndexOrThrow(_cursor, "notes");
          final GuestReadingDailyStatEntity _result;
          if (_cursor.moveToFirst()) {
            final String _tmpDay;
            _tmpDay = _cursor.getString(_cursorIndexOfDay);
            final int _tmpReadingTime;
            _tmpReadingTime = _cursor.getInt(_cursorIndexOfReadingTime);
            final int _tmpTargetReadingTime;
            _tmpTargetReadingTime = _cursor.getInt(_cursorIndexOfTargetReadingTime);
            final String _tmpReadingBooks;
            _tmpReadingBooks = _cursor.getString(_cursorIndexOfReadingBooks);
            final String _tmpFinishedBooks;
            _tmpFinishedBooks = _cursor.getString(_cursorIndexOfFinishedBooks);
            final String _tmpQuestions;
            _tmpQuestions = _cursor.getString(_cursorIndexOfQuestions);
            final String _tmpNotes;
            _tmpNotes = _cursor.getString(_cursorIndexOfNotes);
            _result = new GuestReadingDailyStatEntity(_tmpDay,_tmpReadingTime,_tmpTargetReadingTime,_tmpReadingBooks,_tmpFinishedBooks,_tmpQuestions,_tmpNotes);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          // The pooled query is released only after its cursor is closed, the same pairing every
          // read method keeps.
          _statement.release();
        }
      }
    }, $completion);
  }
}
