/*
 * Maps ReaderBookStateEntity rows to and from SQLite through Room. The constructor builds one
 * insert adapter and two reusable delete statements. Each suspend method wraps its work in a
 * Callable run by CoroutinesRoom.execute, while observeByBookId returns a Flow from
 * CoroutinesRoom.createFlow. Every read decodes rows through readRow, and every write runs inside
 * an explicit begin, mark-successful, end transaction, so a throw leaves the table unchanged.
 */
package app.readerstate;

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
import reader.entity.ReaderBookStateEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the reader_book_state table (one row per book, keyed by book_id), in the style of the
 * other generated impls: inserts replace the row with the same key, single deletes and reads
 * bind the book id as a parameter, and observe re-queries whenever the table changes.
 */
public final class ReaderBookStateDaoImpl implements ConversationDao {
   private final RoomDatabase database;
   /**
    * Compiled on first use and then reused; its SQL lists five columns whose order fixes the bind
    * indexes 1 to 5 in bind below.
    */
   private final EntityInsertionAdapter<ReaderBookStateEntity> insertAdapter;
   /**
    * Shared statements are reused across calls, so every acquire must be matched by a release, as
    * the delete methods do in their outer finally.
    */
   private final SharedSQLiteStatement deleteByBookIdStatement;
   private final SharedSQLiteStatement deleteAllStatement;

   public ReaderBookStateDaoImpl(RoomDatabase __db) {
      this.database = __db;
      this.insertAdapter = new EntityInsertionAdapter<ReaderBookStateEntity>(__db) {
         @Override
         protected String createQuery() {
            // With OR REPLACE, inserting an existing book_id swaps in the whole new row,
            // created_at included, so a caller that wants to keep the first creation time must
            // pass the old value.
            return "INSERT OR REPLACE INTO `reader_book_state` (`book_id`,`is_novel`,`novel_judge_rule_version`,`created_at`,`updated_at`) VALUES (?,?,?,?,?)";
         }

         @Override
         protected void bind(SupportSQLiteStatement statement, ReaderBookStateEntity entity) {
            // The entity must carry a book id; it is bound as a string with no null handling.
            statement.bindString(1, entity.getBookId());
            final Boolean _v2 = entity.isNovel();
            // A null is_novel stays SQL NULL, so after a round trip through readRow null stays
            // distinct from false (0) and true (1).
            if (_v2 == null) statement.bindNull(2); else statement.bindLong(2, _v2 ? 1 : 0);
            statement.bindLong(3, entity.getNovelJudgeRuleVersion());
            statement.bindLong(4, entity.getCreatedAt());
            statement.bindLong(5, entity.getUpdatedAt());
         }
      };
      this.deleteByBookIdStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM reader_book_state WHERE book_id = ?";
         }
      };
      this.deleteAllStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM reader_book_state";
         }
      };
   }

   /**
    * Inserts the whole list in one transaction. If any row fails, endTransaction runs without
    * setTransactionSuccessful and every row of this call is rolled back. An empty list commits an
    * empty transaction.
    */
   @Override
   public Object insertAll(final List<ReaderBookStateEntity> items, Continuation<? super Unit> $completion) {
      // true runs the callable on Room's transaction dispatcher.
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public Unit call() {
            ReaderBookStateDaoImpl.this.database.beginTransaction();
            try {
               ReaderBookStateDaoImpl.this.insertAdapter.insert(items);
               ReaderBookStateDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               ReaderBookStateDaoImpl.this.database.endTransaction();
            }
         }
      }, $completion);
   }

   /**
    * The query is acquired and bound once for the life of the flow, because createFlow runs call()
    * again after each change to reader_book_state; for that reason it is released in finalize, not
    * after each run.
    */
   @Override
   public Flow<ReaderBookStateEntity> observeByBookId(String bookId) {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM reader_book_state WHERE book_id = ?", 1);
      _statement.bindString(1, bookId);
      return CoroutinesRoom.createFlow(this.database, false, new String[]{"reader_book_state"}, new Callable<ReaderBookStateEntity>() {
         @Override
         protected void finalize() {
            _statement.release();
         }

         @Override
         public ReaderBookStateEntity call() {
            final Cursor cursor = DBUtil.query(ReaderBookStateDaoImpl.this.database, _statement, false, null);
            try {
               // No row emits null; if several rows match, only the first is read.
               return cursor.moveToFirst() ? readRow(cursor) : null;
            } finally {
               cursor.close();
            }
         }
      });
   }

   /**
    * One-shot read of the same query. The statement is released right after its single run, and
    * the cancellation signal lets Room abort the query when the calling coroutine is cancelled.
    */
   @Override
   public Object findByBookId(String bookId, Continuation<? super ReaderBookStateEntity> $completion) {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM reader_book_state WHERE book_id = ?", 1);
      _statement.bindString(1, bookId);
      final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.database, false, cancellationSignal, new Callable<ReaderBookStateEntity>() {
         @Override
         public ReaderBookStateEntity call() {
            final Cursor cursor = DBUtil.query(ReaderBookStateDaoImpl.this.database, _statement, false, null);
            try {
               return cursor.moveToFirst() ? readRow(cursor) : null;
            } finally {
               cursor.close();
               _statement.release();
            }
         }
      }, $completion);
   }

   @Override
   public Object getAll(Continuation<? super List<ReaderBookStateEntity>> $completion) {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM reader_book_state", 0);
      final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.database, false, cancellationSignal, new Callable<List<ReaderBookStateEntity>>() {
         @Override
         public List<ReaderBookStateEntity> call() {
            final Cursor cursor = DBUtil.query(ReaderBookStateDaoImpl.this.database, _statement, false, null);
            try {
               // getCount presizes the list; an empty table gives an empty list, not null.
               final List<ReaderBookStateEntity> rows = new ArrayList<>(cursor.getCount());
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

   /**
    * Deleting an id that has no row removes nothing and is not an error; the affected-row count
    * from executeUpdateDelete is dropped.
    */
   @Override
   public Object deleteByBookId(final String bookId, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public Unit call() {
            // Acquired outside the transaction and released in the outer finally, so the statement
            // goes back to Room even when the delete or the commit throws.
            final SupportSQLiteStatement _stmt = ReaderBookStateDaoImpl.this.deleteByBookIdStatement.acquire();
            _stmt.bindString(1, bookId);
            try {
               ReaderBookStateDaoImpl.this.database.beginTransaction();
               try {
                  _stmt.executeUpdateDelete();
                  ReaderBookStateDaoImpl.this.database.setTransactionSuccessful();
                  return Unit.INSTANCE;
               } finally {
                  ReaderBookStateDaoImpl.this.database.endTransaction();
               }
            } finally {
               ReaderBookStateDaoImpl.this.deleteByBookIdStatement.release(_stmt);
            }
         }
      }, $completion);
   }

   /**
    * Only the entity's book id is used, so an entity with stale fields still removes the current
    * row for that book.
    */
   @Override
   public Object delete(final ReaderBookStateEntity entity, Continuation<? super Unit> $completion) {
      return deleteByBookId(entity.getBookId(), $completion);
   }

   /**
    * Empties the table in one transaction; the statement has no parameters, so nothing is bound.
    */
   @Override
   public Object deleteAll(Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public Unit call() {
            final SupportSQLiteStatement _stmt = ReaderBookStateDaoImpl.this.deleteAllStatement.acquire();
            try {
               ReaderBookStateDaoImpl.this.database.beginTransaction();
               try {
                  _stmt.executeUpdateDelete();
                  ReaderBookStateDaoImpl.this.database.setTransactionSuccessful();
                  return Unit.INSTANCE;
               } finally {
                  ReaderBookStateDaoImpl.this.database.endTransaction();
               }
            } finally {
               ReaderBookStateDaoImpl.this.deleteAllStatement.release(_stmt);
            }
         }
      }, $completion);
   }

   /**
    * Column indexes are looked up by name on each call, so the SELECT * column order does not
    * matter; a missing column makes getColumnIndexOrThrow throw IllegalArgumentException.
    */
   private ReaderBookStateEntity readRow(Cursor cursor) {
      final int _c0 = CursorUtil.getColumnIndexOrThrow(cursor, "book_id");
      final int _c1 = CursorUtil.getColumnIndexOrThrow(cursor, "is_novel");
      final int _c2 = CursorUtil.getColumnIndexOrThrow(cursor, "novel_judge_rule_version");
      final int _c3 = CursorUtil.getColumnIndexOrThrow(cursor, "created_at");
      final int _c4 = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
      // Example: is_novel NULL gives null, 0 gives false, and 1 or any other non-zero value gives
      // true; the rule version is read as an int and both timestamps as longs.
      return new ReaderBookStateEntity(cursor.getString(_c0), cursor.isNull(_c1) ? null : cursor.getInt(_c1) != 0, cursor.getInt(_c2), cursor.getLong(_c3), cursor.getLong(_c4));
   }

   /**
    * Returns an empty list because every column is a string, an integer or a boolean already
    * stored as an integer.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }
}
