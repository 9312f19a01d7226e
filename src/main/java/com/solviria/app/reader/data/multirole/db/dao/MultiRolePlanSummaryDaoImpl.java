/*
 * Reads and writes cached plan summaries in the multi_role_plan_summary_cache table through Room,
 * exposing suspending methods that take a Continuation, plus one Flow. Writes run in explicit
 * transactions: the success flag is set only after the statement or adapter finishes, and the
 * transaction ends in a finally block, so a failure rolls back. Per-book reads, both one-shot and
 * observed, return rows sorted by sort_order ascending, while getAll applies no ordering.
 * replaceByBookId is the only method that spans several steps. It runs the interface's default
 * implementation inside withTransaction, so the DAO calls made there commit or fail together.
 */
package com.solviria.app.reader.data.multirole.db.dao;

import androidx.room.util.CursorUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityInsertionAdapter;

import androidx.room.util.DBUtil;


import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanSummaryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.Continuation;


public final class MultiRolePlanSummaryDaoImpl implements MultiRolePlanSummaryDao {
   private final RoomDatabase database;
   /**
    * The adapter uses INSERT OR REPLACE, so a summary that clashes with an existing row on a
    * primary or unique key overwrites it. Re-inserting the same plan therefore refreshes its name,
    * previews, ordering and timestamp.
    */
   private final EntityInsertionAdapter<MultiRolePlanSummaryEntity> insertAdapter;
   /**
    * Each shared delete statement is compiled once and reused across calls. Callers must release
    * it in a finally block after acquiring it.
    */
   private final SharedSQLiteStatement deleteAllStatement;
   private final SharedSQLiteStatement deleteByBookIdStatement;
   private final SharedSQLiteStatement deleteByBookAndPlanStatement;

   public MultiRolePlanSummaryDaoImpl(RoomDatabase __db) {
      super();
      this.database = __db;
      this.insertAdapter = new EntityInsertionAdapter<MultiRolePlanSummaryEntity>(__db) {
         @Override
         protected String createQuery() {
            // The eight placeholders follow this column list exactly. Reordering a column here
            // without changing bind would write values into the wrong fields.
            return "INSERT OR REPLACE INTO `multi_role_plan_summary_cache` (`book_id`,`content_resource_id`,`plan_id`,`plan_type`,`name`,`preview_scripts_json`,`sort_order`,`updated_at`) VALUES (?,?,?,?,?,?,?,?)";
         }

         @Override
         protected void bind(SupportSQLiteStatement statement, MultiRolePlanSummaryEntity entity) {
            statement.bindString(1, entity.getBookId());
            statement.bindString(2, entity.getContentResourceId());
            statement.bindString(3, entity.getPlanId());
            statement.bindString(4, entity.getPlanType());
            statement.bindString(5, entity.getName());
            statement.bindString(6, entity.getPreviewScriptsJson());
            // sort_order and updated_at are bound as longs, at positions 7 and 8. The remaining
            // six positions take strings, in column-list order.
            statement.bindLong(7, entity.getSortOrder());
            statement.bindLong(8, entity.getUpdatedAt());
         }
      };
      this.deleteAllStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM multi_role_plan_summary_cache";
         }
      };
      this.deleteByBookIdStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM multi_role_plan_summary_cache WHERE book_id = ?";
         }
      };
      this.deleteByBookAndPlanStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM multi_role_plan_summary_cache WHERE book_id = ? AND plan_id = ?";
         }
      };
   }

   @Override
   public Object deleteAll(Continuation<? super Unit> $completion) {
      // The true flag runs the callable in Room's transaction context. The explicit transaction
      // inside makes the delete all-or-nothing.
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public final Unit call() {
            // acquire returns the cached statement if it is free, or compiles a new one if another
            // caller holds it. The outer finally releases it either way.
            SupportSQLiteStatement _stmt = MultiRolePlanSummaryDaoImpl.this.deleteAllStatement.acquire();

            Unit result;
            try {
               MultiRolePlanSummaryDaoImpl.this.database.beginTransaction();

               try {
                  _stmt.executeUpdateDelete();
                  // The transaction is committed only if the delete completes. An exception skips
                  // this line, so endTransaction rolls back.
                  MultiRolePlanSummaryDaoImpl.this.database.setTransactionSuccessful();
                  result = Unit.INSTANCE;
               } finally {
                  MultiRolePlanSummaryDaoImpl.this.database.endTransaction();
               }
            } finally {
               MultiRolePlanSummaryDaoImpl.this.deleteAllStatement.release(_stmt);
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object getAll(Continuation<? super List<MultiRolePlanSummaryEntity>> $completion) {
      String _sql = "SELECT * FROM multi_role_plan_summary_cache";
      // The query has no arguments and no ORDER BY, so rows come back in whatever order SQLite
      // yields. Callers needing a stable order should use the per-book methods.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.database, false, cancellationSignal, new Callable<List<MultiRolePlanSummaryEntity>>() {
         @Override
         public final List<MultiRolePlanSummaryEntity> call() {
            Cursor cursor = DBUtil.query(MultiRolePlanSummaryDaoImpl.this.database, _statement, false, null);

            List<MultiRolePlanSummaryEntity> result;
            try {
               int bookIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "book_id");
               int contentResourceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content_resource_id");
               int planIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "plan_id");
               int planTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "plan_type");
               int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
               int previewScriptsJsonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preview_scripts_json");
               int sortOrderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sort_order");
               int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
               // The list is presized to the cursor's row count. An empty table returns an empty
               // list.
               List<MultiRolePlanSummaryEntity> rows = new ArrayList<>(cursor.getCount());

               while(cursor.moveToNext()) {
                  String rowBookId = cursor.getString(bookIdIndex);
                  String rowContentResourceId = cursor.getString(contentResourceIdIndex);
                  String rowPlanId = cursor.getString(planIdIndex);
                  String rowPlanType = cursor.getString(planTypeIndex);
                  // sort_order is read back with getInt, although it is bound as a long on insert.
                  rows.add(new MultiRolePlanSummaryEntity(rowBookId, rowContentResourceId, rowPlanId, rowPlanType, cursor.getString(nameIndex), cursor.getString(previewScriptsJsonIndex), cursor.getInt(sortOrderIndex), cursor.getLong(updatedAtIndex)));
               }

               result = rows;
            } finally {
               cursor.close();
               // Once this one-shot read has finished, the pooled query is returned, after the
               // cursor is closed.
               _statement.release();
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object insertAll(final List<MultiRolePlanSummaryEntity> summaries, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public final Unit call() {
            MultiRolePlanSummaryDaoImpl.this.database.beginTransaction();

            try {
               // One transaction covers the whole list, so a failure on any element leaves none of
               // the list saved. An empty list commits with no change.
               MultiRolePlanSummaryDaoImpl.this.insertAdapter.insert(summaries);
               MultiRolePlanSummaryDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               MultiRolePlanSummaryDaoImpl.this.database.endTransaction();
            }
         }
      }, $completion);
   }

   @Override
   public Object getByBookId(String bookId, Continuation<? super List<MultiRolePlanSummaryEntity>> $completion) {
      // Rows are ordered by sort_order ascending. Rows with equal sort_order come back in no
      // guaranteed order, because the query names no tiebreaker.
      String _sql = "SELECT * FROM multi_role_plan_summary_cache WHERE book_id = ? ORDER BY sort_order ASC";
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      _statement.bindString(1, bookId);
      // The signal is handed to CoroutinesRoom.execute, which cancels it if the calling coroutine
      // is cancelled.
      CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.database, false, cancellationSignal, new Callable<List<MultiRolePlanSummaryEntity>>() {
         @Override
         public final List<MultiRolePlanSummaryEntity> call() {
            Cursor cursor = DBUtil.query(MultiRolePlanSummaryDaoImpl.this.database, _statement, false, null);

            List<MultiRolePlanSummaryEntity> result;
            try {
               // Indexes are resolved by column name, so reordering the table's columns does not
               // break the mapping. A column that is missing throws instead.
               int bookIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "book_id");
               int contentResourceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content_resource_id");
               int planIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "plan_id");
               int planTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "plan_type");
               int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
               int previewScriptsJsonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preview_scripts_json");
               int sortOrderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sort_order");
               int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
               List<MultiRolePlanSummaryEntity> rows = new ArrayList<>(cursor.getCount());

               while(cursor.moveToNext()) {
                  String rowBookId = cursor.getString(bookIdIndex);
                  String rowContentResourceId = cursor.getString(contentResourceIdIndex);
                  String rowPlanId = cursor.getString(planIdIndex);
                  String rowPlanType = cursor.getString(planTypeIndex);
                  rows.add(new MultiRolePlanSummaryEntity(rowBookId, rowContentResourceId, rowPlanId, rowPlanType, cursor.getString(nameIndex), cursor.getString(previewScriptsJsonIndex), cursor.getInt(sortOrderIndex), cursor.getLong(updatedAtIndex)));
               }

               result = rows;
            } finally {
               cursor.close();
               _statement.release();
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object deleteByBookId(final String bookId, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public final Unit call() {
            SupportSQLiteStatement _stmt = MultiRolePlanSummaryDaoImpl.this.deleteByBookIdStatement.acquire();
            // The bookId is bound before the transaction begins. Every summary row for that book
            // is removed in one statement.
            _stmt.bindString(1, bookId);

            Unit result;
            try {
               MultiRolePlanSummaryDaoImpl.this.database.beginTransaction();

               try {
                  _stmt.executeUpdateDelete();
                  MultiRolePlanSummaryDaoImpl.this.database.setTransactionSuccessful();
                  result = Unit.INSTANCE;
               } finally {
                  MultiRolePlanSummaryDaoImpl.this.database.endTransaction();
               }
            } finally {
               MultiRolePlanSummaryDaoImpl.this.deleteByBookIdStatement.release(_stmt);
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public kotlinx.coroutines.flow.Flow<List<MultiRolePlanSummaryEntity>> observeByBookId(String bookId) {
      String _sql = "SELECT * FROM multi_role_plan_summary_cache WHERE book_id = ? ORDER BY sort_order ASC";
      // One bound query object serves every emission of the flow. That is why it is not released
      // after each call.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
      _statement.bindString(1, bookId);
      // Room invalidates by table, not by row. A write to any book's summaries re-runs this query
      // and emits the full, freshly sorted list for this bookId again.
      return CoroutinesRoom.createFlow(this.database, false, new String[]{"multi_role_plan_summary_cache"}, new Callable<List<MultiRolePlanSummaryEntity>>() {
         // The query is shared by every emission, so it is only released once the callable itself is collected.
         @Override
         protected void finalize() {
            _statement.release();
         }

         @Override
         public List<MultiRolePlanSummaryEntity> call() {
            Cursor cursor = DBUtil.query(MultiRolePlanSummaryDaoImpl.this.database, _statement, false, null);

            List<MultiRolePlanSummaryEntity> result;
            try {
               int bookIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "book_id");
               int contentResourceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content_resource_id");
               int planIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "plan_id");
               int planTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "plan_type");
               int nameIndex = CursorUtil.getColumnIndexOrThrow(cursor, "name");
               int previewScriptsJsonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "preview_scripts_json");
               int sortOrderIndex = CursorUtil.getColumnIndexOrThrow(cursor, "sort_order");
               int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
               // Unlike observeByPlan in the detail DAO, this callable returns an empty list, not
               // null, when the book has no summaries.
               List<MultiRolePlanSummaryEntity> rows = new ArrayList<>(cursor.getCount());

               while(cursor.moveToNext()) {
                  String rowBookId = cursor.getString(bookIdIndex);
                  String rowContentResourceId = cursor.getString(contentResourceIdIndex);
                  String rowPlanId = cursor.getString(planIdIndex);
                  String rowPlanType = cursor.getString(planTypeIndex);
                  rows.add(new MultiRolePlanSummaryEntity(rowBookId, rowContentResourceId, rowPlanId, rowPlanType, cursor.getString(nameIndex), cursor.getString(previewScriptsJsonIndex), cursor.getInt(sortOrderIndex), cursor.getLong(updatedAtIndex)));
               }

               result = rows;
            } finally {
               // Only the cursor is closed here. The query stays open for later emissions.
               cursor.close();
            }

            return result;
         }
      });
   }

   @Override
   public Object deleteByPlanId(final String bookId, final String planId, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public final Unit call() {
            SupportSQLiteStatement _stmt = MultiRolePlanSummaryDaoImpl.this.deleteByBookAndPlanStatement.acquire();
            // book_id binds to the first placeholder and plan_id to the second. Swapping them
            // would delete nothing, or the wrong row.
            _stmt.bindString(1, bookId);
            _stmt.bindString(2, planId);

            Unit result;
            try {
               MultiRolePlanSummaryDaoImpl.this.database.beginTransaction();

               try {
                  _stmt.executeUpdateDelete();
                  MultiRolePlanSummaryDaoImpl.this.database.setTransactionSuccessful();
                  result = Unit.INSTANCE;
               } finally {
                  MultiRolePlanSummaryDaoImpl.this.database.endTransaction();
               }
            } finally {
               MultiRolePlanSummaryDaoImpl.this.deleteByBookAndPlanStatement.release(_stmt);
            }

            return result;
         }
      }, $completion);
   }

   // Delegates to the interface's default replace logic.
   private final Object replaceSummariesInternal$shadow0(String bookId, List summaries, Continuation $completion) {
      // Because this instance is passed as the receiver, any DAO methods the default body calls
      // run on this object. Under replaceByBookId, those calls execute inside its transaction.
      return MultiRolePlanSummaryDao.DefaultImpls.replaceByBookId(this, bookId, summaries, $completion);
   }

   // Runs the default replace logic inside a database transaction.
   @Override
   public Object replaceByBookId(final String bookId, List<MultiRolePlanSummaryEntity> summaries, Continuation<? super Unit> $completion) {
      // Room's withTransaction suspends until the block finishes. DAO calls made inside the block
      // join the same transaction, so an exception part-way through leaves the table as it was
      // before the call.
      return androidx.room.RoomDatabaseKt.withTransaction(this.database, continuation -> replaceSummariesInternal$shadow0(bookId, summaries, continuation), $completion);
   }

   /**
    * No type converters are needed: every summary column is read directly as a String, int or
    * long.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }
}
