/*
 * Room data access for the tb_cbas_data table, whose rows hold id, type, content and time. The
 * constructor prepares an insert adapter and three reusable delete statements bound to the
 * database. deleteRange acquires its statement, binds arguments in placeholder order, runs it in a
 * transaction and then releases it. queryRecent maps rows into entities, newest first, and
 * countByType returns a Flow that reruns its count query when the table changes.
 */
package storage.dao;

import androidx.room.util.CursorUtil;
import android.database.Cursor;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import symevan.entity.SymeVanDataEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CbasDataDaoImpl implements CbasDataDao {
  private final RoomDatabase __db;

  // INSERT OR ABORT makes a constraint conflict, such as a duplicate id, throw instead of
  // replacing the row.
  private final EntityInsertionAdapter<SymeVanDataEntity> __insertionAdapterOfCbasDataEntity;

  private final SharedSQLiteStatement __preparedStmtOfDeleteOlderThanOfType;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAtTime;

  private final SharedSQLiteStatement __preparedStmtOfDeleteRangeOfType;

  public CbasDataDaoImpl(RoomDatabase database) {
    this.__db = database;
    this.__insertionAdapterOfCbasDataEntity = new EntityInsertionAdapter<SymeVanDataEntity>(database) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `tb_cbas_data` (`id`,`type`,`content`,`time`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, SymeVanDataEntity value) {
        // Bind positions 1 to 4 follow the column order in createQuery, and a null id binds NULL.
        if (value.getId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, value.getId());
        }
        statement.bindLong(2, value.getType());
        if (value.getContent() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getContent());
        }
        statement.bindLong(4, value.getTime());
      }
    };
    this.__preparedStmtOfDeleteOlderThanOfType = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM tb_cbas_data WHERE time <= ? AND type = ?";
      }
    };
    this.__preparedStmtOfDeleteAtTime = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM tb_cbas_data WHERE time = ?";
      }
    };
    this.__preparedStmtOfDeleteRangeOfType = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        return "DELETE FROM tb_cbas_data WHERE time >= ? AND time <= ? AND type = ?";
      }
    };
  }

  @Override
  public void insert(final SymeVanDataEntity log) {
    // Room rejects this blocking call inside a suspending transaction. Without
    // setTransactionSuccessful, endTransaction rolls back, so an insert that throws leaves nothing
    // written.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfCbasDataEntity.insert(log);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Both bounds are inclusive: from=100 and to=200 remove rows of that type with time 100, 150 or
  // 200, while from greater than to removes nothing. Returns the number of deleted rows.
  @Override
  public int deleteRange(final long from, final long to, final int type) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRangeOfType.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, from);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, to);
    _argIndex = 3;
    _stmt.bindLong(_argIndex, type);
    __db.beginTransaction();
    try {
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Releasing in finally returns the statement to its shared slot even when the delete throws.
      __preparedStmtOfDeleteRangeOfType.release(_stmt);
    }
  }

  // Returns at most limit rows of the type with time at or before the given time, newest first.
  // For example, rows at times 5, 9 and 12 with time=10 and limit=1 give only the row at 9. In
  // SQLite a negative LIMIT means no limit.
  @Override
  public List<SymeVanDataEntity> queryRecent(final long time, final int type, final int limit) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM tb_cbas_data WHERE time <= ? AND type = ? ORDER BY time DESC LIMIT ?", 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, time);
    _argIndex = 2;
    _statement.bindLong(_argIndex, type);
    _argIndex = 3;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are looked up once by name, so SELECT * works with any column order, and a missing
      // column throws.
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
      final int _cursorIndexOfTime = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
      final List<SymeVanDataEntity> _result = new ArrayList<SymeVanDataEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final SymeVanDataEntity _item;
        final Long _tmpRecordId;
        if (_cursor.isNull(_cursorIndexOfRecordId)) {
          _tmpRecordId = null;
        } else {
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        }
        final int _tmpType;
        _tmpType = _cursor.getInt(_cursorIndexOfType);
        final String _tmpContent;
        _tmpContent = _cursor.getString(_cursorIndexOfContent);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item = new SymeVanDataEntity(_tmpRecordId,_tmpType,_tmpContent,_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closing and releasing in finally returns the pooled query even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // The Flow runs the count once it is collected and again after each write to tb_cbas_data.
  @Override
  public Flow<Integer> countByType(final int type) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(id) FROM tb_cbas_data WHERE type = ?", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, type);
    return CoroutinesRoom.createFlow(__db, false, new String[] {"tb_cbas_data"}, new Callable<Integer>() {
      @Override
      public Integer call() {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT yields exactly one non-NULL row, so a type with no rows gives 0, not null.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
