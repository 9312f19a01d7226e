/*
 * Persists one record per book in multi_role_book_state: content resource, language, shared parse
 * status, progress percent, estimated seconds left, position, chapter and update time. Each public
 * method wraps its SQL in a Callable that CoroutinesRoom runs, then resumes the caller's
 * continuation with the result. Writes are flagged as transactions and also open one explicitly.
 * The constructor builds the single insertion adapter and the two shared delete statements that
 * later calls reuse. readRow turns every cursor row back into an entity and keeps absent optional
 * values as null.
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
import com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookStateEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.flow.Flow;

/**
 * Room DAO for the multi_role_book_state table (one row per book, keyed by book_id), in the style of the
 * other generated impls: inserts replace the row with the same key, single deletes and reads
 * bind the book id as a parameter, and observe re-queries whenever the table changes.
 */
public final class MultiRoleBookStateDaoImpl implements MultiRoleBookStateDao {
   /**
    * All callables, and the explicit begin and end transaction calls, go through this one
    * database.
    */
   private final RoomDatabase database;
   /**
    * Reused by insert and insertAll; its bind step maps the entity onto the nine placeholders.
    */
   private final EntityInsertionAdapter<MultiRoleBookStateEntity> insertAdapter;
   /**
    * Built once and handed out by acquire; each use must release it so the next delete can reuse
    * it.
    */
   private final SharedSQLiteStatement deleteByBookIdStatement;
   private final SharedSQLiteStatement deleteAllStatement;

   public MultiRoleBookStateDaoImpl(RoomDatabase __db) {
      this.database = __db;
      this.insertAdapter = new EntityInsertionAdapter<MultiRoleBookStateEntity>(__db) {
         @Override
         protected String createQuery() {
            // Because of OR REPLACE, writing a book that already has a row overwrites every
            // column. Fields left null in the new entity become NULL in the table rather than
            // keeping their old values.
            return "INSERT OR REPLACE INTO `multi_role_book_state` (`book_id`,`content_resource_id`,`lang`,`shared_parse_status`,`progress_percent`,`estimated_remaining_seconds`,`position`,`chapter_id`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?)";
         }

         @Override
         protected void bind(SupportSQLiteStatement statement, MultiRoleBookStateEntity entity) {
            // Indexes are 1-based in the column order above; for example, 5 is progress_percent
            // and 9 is updated_at. book_id and shared_parse_status are bound with bindString, so
            // they must be non-null.
            statement.bindString(1, entity.getBookId());
            // Each optional field is read once into a local, then bound as SQL NULL when absent,
            // so a missing value stays distinct from an empty string or zero.
            final String _v2 = entity.getContentResourceId();
            if (_v2 == null) statement.bindNull(2); else statement.bindString(2, _v2);
            final String _v3 = entity.getLang();
            if (_v3 == null) statement.bindNull(3); else statement.bindString(3, _v3);
            statement.bindString(4, entity.getSharedParseStatus());
            final Integer _v5 = entity.getProgressPercent();
            // The null check runs before bindLong unboxes the Integer and widens it to long, so
            // unboxing cannot fail here.
            if (_v5 == null) statement.bindNull(5); else statement.bindLong(5, _v5);
            final Integer _v6 = entity.getEstimatedRemainingSeconds();
            if (_v6 == null) statement.bindNull(6); else statement.bindLong(6, _v6);
            final String _v7 = entity.getPosition();
            if (_v7 == null) statement.bindNull(7); else statement.bindString(7, _v7);
            final String _v8 = entity.getChapterId();
            if (_v8 == null) statement.bindNull(8); else statement.bindString(8, _v8);
            statement.bindLong(9, entity.getUpdatedAt());
         }
      };
      this.deleteByBookIdStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM multi_role_book_state WHERE book_id = ?";
         }
      };
      this.deleteAllStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM multi_role_book_state";
         }
      };
   }

   @Override
   public Object insert(final MultiRoleBookStateEntity state, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public Unit call() {
            // endTransaction in finally commits only when setTransactionSuccessful ran; if the
            // adapter throws, the row is rolled back.
            MultiRoleBookStateDaoImpl.this.database.beginTransaction();
            try {
               MultiRoleBookStateDaoImpl.this.insertAdapter.insert(state);
               MultiRoleBookStateDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               MultiRoleBookStateDaoImpl.this.database.endTransaction();
            }
         }
      }, $completion);
   }

   @Override
   public Object insertAll(final List<MultiRoleBookStateEntity> items, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public Unit call() {
            MultiRoleBookStateDaoImpl.this.database.beginTransaction();
            try {
               // One transaction covers the whole list, so either every entity is written or, on
               // an exception, none is; an empty list commits without changes.
               MultiRoleBookStateDaoImpl.this.insertAdapter.insert(items);
               MultiRoleBookStateDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               MultiRoleBookStateDaoImpl.this.database.endTransaction();
            }
         }
      }, $completion);
   }

   @Override
   public Flow<MultiRoleBookStateEntity> observeByBookId(String bookId) {
      // The query is bound once and re-executed on every invalidation, so it is released in
      // finalize when the callable is collected, not after a single query.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM multi_role_book_state WHERE book_id = ?", 1);
      _statement.bindString(1, bookId);
      // Room re-runs call whenever multi_role_book_state is invalidated, so after deleteByBookId
      // or deleteAll this flow emits null.
      return CoroutinesRoom.createFlow(this.database, false, new String[]{"multi_role_book_state"}, new Callable<MultiRoleBookStateEntity>() {
         @Override
         protected void finalize() {
            _statement.release();
         }

         @Override
         public MultiRoleBookStateEntity call() {
            final Cursor cursor = DBUtil.query(MultiRoleBookStateDaoImpl.this.database, _statement, false, null);
            try {
               // moveToFirst is false on an empty result, so the observer gets null rather than an
               // exception.
               return cursor.moveToFirst() ? readRow(cursor) : null;
            } finally {
               cursor.close();
            }
         }
      });
   }

   @Override
   public Object getByBookId(String bookId, Continuation<? super MultiRoleBookStateEntity> $completion) {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM multi_role_book_state WHERE book_id = ?", 1);
      _statement.bindString(1, bookId);
      // Lets cancellation of the calling coroutine abort the query.
      final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.database, false, cancellationSignal, new Callable<MultiRoleBookStateEntity>() {
         @Override
         public MultiRoleBookStateEntity call() {
            final Cursor cursor = DBUtil.query(MultiRoleBookStateDaoImpl.this.database, _statement, false, null);
            try {
               return cursor.moveToFirst() ? readRow(cursor) : null;
            } finally {
               cursor.close();
               // This is a one-shot read, so the statement goes back to the pool as soon as the
               // cursor is closed.
               _statement.release();
            }
         }
      }, $completion);
   }

   @Override
   public Object getAll(Continuation<? super List<MultiRoleBookStateEntity>> $completion) {
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM multi_role_book_state", 0);
      final CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.database, false, cancellationSignal, new Callable<List<MultiRoleBookStateEntity>>() {
         @Override
         public List<MultiRoleBookStateEntity> call() {
            final Cursor cursor = DBUtil.query(MultiRoleBookStateDaoImpl.this.database, _statement, false, null);
            try {
               // Pre-sized to the row count; a table with no rows gives an empty list.
               final List<MultiRoleBookStateEntity> rows = new ArrayList<>(cursor.getCount());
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
            // The statement is acquired and bound outside the transaction. The outer finally
            // releases it on every path, including a failed delete.
            final SupportSQLiteStatement _stmt = MultiRoleBookStateDaoImpl.this.deleteByBookIdStatement.acquire();
            _stmt.bindString(1, bookId);
            try {
               MultiRoleBookStateDaoImpl.this.database.beginTransaction();
               try {
                  // The number of removed rows is discarded, so deleting a book that has no stored
                  // state succeeds without error.
                  _stmt.executeUpdateDelete();
                  MultiRoleBookStateDaoImpl.this.database.setTransactionSuccessful();
                  return Unit.INSTANCE;
               } finally {
                  MultiRoleBookStateDaoImpl.this.database.endTransaction();
               }
            } finally {
               MultiRoleBookStateDaoImpl.this.deleteByBookIdStatement.release(_stmt);
            }
         }
      }, $completion);
   }

   @Override
   public Object deleteAll(Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public Unit call() {
            // Clears every book's state with one statement inside a transaction. Observers of any
            // book are re-queried afterwards because the whole table is invalidated.
            final SupportSQLiteStatement _stmt = MultiRoleBookStateDaoImpl.this.deleteAllStatement.acquire();
            try {
               MultiRoleBookStateDaoImpl.this.database.beginTransaction();
               try {
                  _stmt.executeUpdateDelete();
                  MultiRoleBookStateDaoImpl.this.database.setTransactionSuccessful();
                  return Unit.INSTANCE;
               } finally {
                  MultiRoleBookStateDaoImpl.this.database.endTransaction();
               }
            } finally {
               MultiRoleBookStateDaoImpl.this.deleteAllStatement.release(_stmt);
            }
         }
      }, $completion);
   }

   private MultiRoleBookStateEntity readRow(Cursor cursor) {
      final int _c0 = CursorUtil.getColumnIndexOrThrow(cursor, "book_id");
      // Indexes are resolved by column name, so the column order of SELECT * does not matter; a
      // missing column throws.
      final int _c1 = CursorUtil.getColumnIndexOrThrow(cursor, "content_resource_id");
      final int _c2 = CursorUtil.getColumnIndexOrThrow(cursor, "lang");
      final int _c3 = CursorUtil.getColumnIndexOrThrow(cursor, "shared_parse_status");
      final int _c4 = CursorUtil.getColumnIndexOrThrow(cursor, "progress_percent");
      final int _c5 = CursorUtil.getColumnIndexOrThrow(cursor, "estimated_remaining_seconds");
      final int _c6 = CursorUtil.getColumnIndexOrThrow(cursor, "position");
      final int _c7 = CursorUtil.getColumnIndexOrThrow(cursor, "chapter_id");
      final int _c8 = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
      // getInt returns 0 for NULL, so each optional column is tested with isNull first. A stored
      // NULL progress_percent therefore reads back as null, not as 0 percent.
      return new MultiRoleBookStateEntity(cursor.getString(_c0), cursor.isNull(_c1) ? null : cursor.getString(_c1), cursor.isNull(_c2) ? null : cursor.getString(_c2), cursor.getString(_c3), cursor.isNull(_c4) ? null : cursor.getInt(_c4), cursor.isNull(_c5) ? null : cursor.getInt(_c5), cursor.isNull(_c6) ? null : cursor.getString(_c6), cursor.isNull(_c7) ? null : cursor.getString(_c7), cursor.getLong(_c8));
   }

   public static List<Class<?>> getRequiredConverters() {
      // Empty because all nine columns are plain strings, integers or longs that need no
      // converter.
      return Collections.emptyList();
   }
}
