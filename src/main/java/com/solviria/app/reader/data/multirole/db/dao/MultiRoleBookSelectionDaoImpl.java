/*
 * Stores and reads each book's chosen selection (a type, an id and an update time) in the
 * multi_role_book_selection table. Every public method hands a Callable to CoroutinesRoom, which
 * runs it off the caller's thread and resumes the given continuation with its result; writes pass
 * true so Room treats them as transactions, reads pass false. Writes go through the one insertion
 * adapter or one of the two shared delete statements built in the constructor, and every read maps
 * rows through readRow. observeByBookId keeps its bound query alive across re-runs, while
 * getByBookId frees its query after a single read.
 */
package com.solviria.app.reader.data.multirole.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookSelectionEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the multi_role_book_selection table (one row per book, keyed by book_id), in the style of the
 * other generated impls: inserts replace the row with the same key, single deletes and reads
 * bind the book id as a parameter, and observe re-queries whenever the table changes.
 */
public final class MultiRoleBookSelectionDaoImpl implements MultiRoleBookSelectionDao {
   /**
    * Every callable runs against this database, which also opens and ends the explicit transaction
    * around each write.
    */
   private final RoomDatabase database;
   private final EntityInsertionAdapter<MultiRoleBookSelectionEntity> insertAdapter;
   /**
    * Shared statements are handed out by acquire on each call and must be released afterwards so
    * later calls can reuse the compiled SQL.
    */
   private final SharedSQLiteStatement deleteByBookIdStatement;
   private final SharedSQLiteStatement deleteAllStatement;

   public MultiRoleBookSelectionDaoImpl(RoomDatabase __db) {
      this.database = __db;
      this.insertAdapter = new EntityInsertionAdapter<MultiRoleBookSelectionEntity>(__db) {
         @Override
         protected String createQuery() {
            // With INSERT OR REPLACE, a second insert for an existing key overwrites the row
            // instead of failing, so insert also serves as update.
            return "INSERT OR REPLACE INTO `multi_role_book_selection` (`book_id`,`selected_type`,`selected_id`,`updated_at`) VALUES (?,?,?,?)";
         }

         @Override
         protected void bind(SupportSQLiteStatement statement, MultiRoleBookSelectionEntity entity) {
            // Placeholder indexes are 1-based and follow the column list above: 1 book_id, 2
            // selected_type, 3 selected_id, 4 updated_at. All three strings use bindString, so
            // these getters must return non-null values.
            statement.bindString(1, entity.getBookId());
            statement.bindString(2, entity.getSelectedType());
            statement.bindString(3, entity.getSelectedId());
            statement.bindLong(4, entity.getUpdatedAt());
         }
      };
      this.deleteByBookIdStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM multi_role_book_selection WHERE book_id = ?";
         }
      };
      this.deleteAllStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM multi_role_book_selection";
         }
      };
   }

   @Override
   public Object insert(final MultiRoleBookSelectionEntity state, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public Unit call() {
            // The explicit transaction makes the write atomic. endTransaction in finally commits
            // only if setTransactionSuccessful was reached, and rolls back when the adapter
            // throws.
            MultiRoleBookSelectionDaoImpl.this.database.beginTransaction();
            try {
               MultiRoleBookSelectionDaoImpl.this.insertAdapter.insert(state);
               MultiRoleBookSelectionDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               MultiRoleBookSelectionDaoImpl.this.database.endTransaction();
            }
         }
      }, $completion);
   }

   @Override
   public Object insertAll(final List<MultiRoleBookSelectionEntity> items, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public Unit call() {
            MultiRoleBookSelectionDaoImpl.this.database.beginTransaction();
            try {
               // The whole list is written in one transaction, so a failure on any item rolls back
               // the earlier ones too; an empty list commits nothing.
               MultiRoleBookSelectionDaoImpl.this.insertAdapter.insert(items);
               MultiRoleBookSelectionDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               MultiRoleBookSelectionDaoImpl.this.database.endTransaction();
            }
         }
      }, $completion);
   }

   @Override
   public Flow<MultiRoleBookSelectionEntity> observeByBookId(String bookId) {
      // The query is bound once per observer and reused every time call re-runs, so it is released
      // in finalize rather than after each query.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM multi_role_book_selection WHERE book_id = ?", 1);
      _statement.bindString(1, bookId);
      // The table-name array tells Room which table's invalidations trigger a re-query; each
      // change emits the current row again, or null once the row is deleted.
      return CoroutinesRoom.createFlow(this.database, false, new String[]{"multi_role_book_selection"}, new Callable<MultiRoleBookSelectionEntity>() {
         @Override
         protected void finalize() {
            _statement.release();
         }

         @Override
         public MultiRoleBookSelectionEntity call() {
            final Cursor cursor = DBUtil.query(MultiRoleBookSelectionDaoImpl.this.database, _statement, false, null);
            try {
               // Only the first row is read; with no match the result is null instead of an error.
               return cursor.moveToFirst() ? readRow(cursor) : null;
            } finally {
               cursor.close();
            }
         }
      });
   }

   @Override
   public Object getByBookId(String bookId, Continuation<? super MultiRoleBookSelectionEntity> $completion) {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM multi_role_book_selection WHERE book_id = ?", 1);
      _statement.bindString(1, bookId);
      // Ties the query to the calling coroutine, so cancelling the caller can abort the running
      // query.
      final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.database, false, cancellationSignal, new Callable<MultiRoleBookSelectionEntity>() {
         @Override
         public MultiRoleBookSelectionEntity call() {
            final Cursor cursor = DBUtil.query(MultiRoleBookSelectionDaoImpl.this.database, _statement, false, null);
            try {
               return cursor.moveToFirst() ? readRow(cursor) : null;
            } finally {
               cursor.close();
               // This query runs only once, so unlike the observed one its statement goes back to
               // the pool right after the cursor closes.
               _statement.release();
            }
         }
      }, $completion);
   }

   @Override
   public Object getAll(Continuation<? super List<MultiRoleBookSelectionEntity>> $completion) {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM multi_role_book_selection", 0);
      final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.database, false, cancellationSignal, new Callable<List<MultiRoleBookSelectionEntity>>() {
         @Override
         public List<MultiRoleBookSelectionEntity> call() {
            final Cursor cursor = DBUtil.query(MultiRoleBookSelectionDaoImpl.this.database, _statement, false, null);
            try {
               // The list is sized from the cursor count so it never regrows; an empty table gives
               // an empty list, never null.
               final List<MultiRoleBookSelectionEntity> rows = new ArrayList<>(cursor.getCount());
               while (cursor.moveToNext()) {
                  rows.add(readRow(cursor));
               }
               return rows;
            } finally {
               cursor.close();
               _statement.release();
            }
         }
      }, $completion);
   }

   @Override
   public Object deleteByBookId(final String bookId, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public Unit call() {
            // The statement is bound before the transaction opens. The outer finally releases it
            // even when the delete throws, so the next caller can acquire it.
            final SupportSQLiteStatement _stmt = MultiRoleBookSelectionDaoImpl.this.deleteByBookIdStatement.acquire();
            _stmt.bindString(1, bookId);
            try {
               MultiRoleBookSelectionDaoImpl.this.database.beginTransaction();
               try {
                  // The affected-row count is ignored, so deleting a book that has no row changes
                  // nothing and still succeeds.
                  _stmt.executeUpdateDelete();
                  MultiRoleBookSelectionDaoImpl.this.database.setTransactionSuccessful();
                  return Unit.INSTANCE;
               } finally {
                  MultiRoleBookSelectionDaoImpl.this.database.endTransaction();
               }
            } finally {
               MultiRoleBookSelectionDaoImpl.this.deleteByBookIdStatement.release(_stmt);
            }
         }
      }, $completion);
   }

   @Override
   public Object deleteAll(Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public Unit call() {
            // Follows the same acquire, transaction and release steps as the single delete, with
            // nothing to bind; one statement removes every row.
            final SupportSQLiteStatement _stmt = MultiRoleBookSelectionDaoImpl.this.deleteAllStatement.acquire();
            try {
               MultiRoleBookSelectionDaoImpl.this.database.beginTransaction();
               try {
                  _stmt.executeUpdateDelete();
                  MultiRoleBookSelectionDaoImpl.this.database.setTransactionSuccessful();
                  return Unit.INSTANCE;
               } finally {
                  MultiRoleBookSelectionDaoImpl.this.database.endTransaction();
               }
            } finally {
               MultiRoleBookSelectionDaoImpl.this.deleteAllStatement.release(_stmt);
            }
         }
      }, $completion);
   }

   private MultiRoleBookSelectionEntity readRow(Cursor cursor) {
      // Columns are looked up by name on each call, so the column order of SELECT * does not
      // matter; a missing column throws instead of reading the wrong field.
      final int _c0 = CursorUtil.getColumnIndexOrThrow(cursor, "book_id");
      final int _c1 = CursorUtil.getColumnIndexOrThrow(cursor, "selected_type");
      final int _c2 = CursorUtil.getColumnIndexOrThrow(cursor, "selected_id");
      final int _c3 = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
      return new MultiRoleBookSelectionEntity(cursor.getString(_c0), cursor.getString(_c1), cursor.getString(_c2), cursor.getLong(_c3));
   }

   public static List<Class<?>> getRequiredConverters() {
      // Empty because every column maps to a plain string or long, so no type converters are
      // needed.
      return Collections.emptyList();
   }
}
