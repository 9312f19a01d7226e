/*
 * Reads and writes cached per-plan detail rows in the multi_role_plan_detail_cache table through
 * Room, exposing suspending methods that take a Continuation, plus one Flow. Every write goes
 * through CoroutinesRoom.execute with its transaction flag set to true. Inside, it opens an
 * explicit transaction, marks it successful only after the statement or adapter finishes, and ends
 * it in a finally block, so a thrown error rolls the change back. Deletes borrow a shared
 * precompiled statement, bind it, run it and hand it back. Reads map each cursor row to an entity
 * using column indexes looked up by name, and the Flow re-runs its query whenever Room reports a
 * change to the table.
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

import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanDetailEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;

import kotlinx.coroutines.flow.Flow;

import kotlin.coroutines.Continuation;


public final class MultiRolePlanDetailDaoImpl implements MultiRolePlanDetailDao {
   private final RoomDatabase database;
   /**
    * Writes use INSERT OR REPLACE, so a row that clashes with an existing row on a primary or
    * unique key replaces that row instead of failing. Both insert and insertAll therefore act as
    * upserts.
    */
   private final EntityInsertionAdapter<MultiRolePlanDetailEntity> insertAdapter;
   /**
    * Each shared statement is compiled once and reused. Every use must pair acquire with release
    * in a finally block, or later calls fall back to compiling a fresh statement each time.
    */
   private final SharedSQLiteStatement deleteAllStatement;
   private final SharedSQLiteStatement deleteByBookIdStatement;
   private final SharedSQLiteStatement deleteByBookAndPlanStatement;

   public MultiRolePlanDetailDaoImpl(RoomDatabase __db) {
      super();
      this.database = __db;
      this.insertAdapter = new EntityInsertionAdapter<MultiRolePlanDetailEntity>(__db) {
         @Override
         protected String createQuery() {
            // The column order here fixes the placeholder positions, so any change must be
            // mirrored in bind below. For example, updated_at is the sixth placeholder.
            return "INSERT OR REPLACE INTO `multi_role_plan_detail_cache` (`book_id`,`plan_id`,`plan_type`,`content_resource_id`,`role_groups_json`,`updated_at`) VALUES (?,?,?,?,?,?)";
         }

         @Override
         protected void bind(SupportSQLiteStatement statement, MultiRolePlanDetailEntity entity) {
            // Positions 1 to 5 take the string fields in the same order as the column list, and
            // position 6 takes the long timestamp.
            statement.bindString(1, entity.getBookId());
            statement.bindString(2, entity.getPlanId());
            statement.bindString(3, entity.getPlanType());
            statement.bindString(4, entity.getContentResourceId());
            statement.bindString(5, entity.getRoleGroupsJson());
            statement.bindLong(6, entity.getUpdatedAt());
         }
      };
      this.deleteAllStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM multi_role_plan_detail_cache";
         }
      };
      this.deleteByBookIdStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM multi_role_plan_detail_cache WHERE book_id = ?";
         }
      };
      this.deleteByBookAndPlanStatement = new SharedSQLiteStatement(__db) {
         @Override
         public String createQuery() {
            return "DELETE FROM multi_role_plan_detail_cache WHERE book_id = ? AND plan_id = ?";
         }
      };
   }

   @Override
   public Object deleteAll(Continuation<? super Unit> $completion) {
      // The true flag asks Room to run the callable in its transaction context. The result is
      // Unit, because the number of deleted rows is discarded.
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public final Unit call() {
            // If another caller holds the shared statement, acquire hands back a new one instead.
            // The outer finally returns whichever statement was handed out.
            SupportSQLiteStatement _stmt = MultiRolePlanDetailDaoImpl.this.deleteAllStatement.acquire();

            Unit result;
            try {
               MultiRolePlanDetailDaoImpl.this.database.beginTransaction();

               try {
                  _stmt.executeUpdateDelete();
                  // Success is flagged only after the delete returns. If executeUpdateDelete
                  // throws, endTransaction in the finally block rolls the delete back and the
                  // exception propagates to the caller.
                  MultiRolePlanDetailDaoImpl.this.database.setTransactionSuccessful();
                  result = Unit.INSTANCE;
               } finally {
                  MultiRolePlanDetailDaoImpl.this.database.endTransaction();
               }
            } finally {
               MultiRolePlanDetailDaoImpl.this.deleteAllStatement.release(_stmt);
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object getAll(Continuation<? super List<MultiRolePlanDetailEntity>> $completion) {
      String _sql = "SELECT * FROM multi_role_plan_detail_cache";
      // The query takes zero bind arguments and comes from Room's pool. It is released in the
      // finally block below once this single read is done.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
      CancellationSignal cancellationSignal = DBUtil.createCancellationSignal();
      return CoroutinesRoom.execute(this.database, false, cancellationSignal, new Callable<List<MultiRolePlanDetailEntity>>() {
         @Override
         public final List<MultiRolePlanDetailEntity> call() {
            Cursor cursor = DBUtil.query(MultiRolePlanDetailDaoImpl.this.database, _statement, false, null);

            List<MultiRolePlanDetailEntity> result;
            try {
               // Looking indexes up by name, rather than assuming positions, keeps the mapping
               // correct under SELECT *. A missing column throws IllegalArgumentException instead
               // of returning bad data.
               int bookIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "book_id");
               int planIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "plan_id");
               int planTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "plan_type");
               int contentResourceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content_resource_id");
               int roleGroupsJsonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "role_groups_json");
               int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
               // The list is presized to the row count. An empty table yields an empty list, never
               // null.
               List<MultiRolePlanDetailEntity> rows = new ArrayList<>(cursor.getCount());

               while(cursor.moveToNext()) {
                  String rowBookId = cursor.getString(bookIdIndex);
                  String rowPlanId = cursor.getString(planIdIndex);
                  String rowPlanType = cursor.getString(planTypeIndex);
                  rows.add(new MultiRolePlanDetailEntity(rowBookId, rowPlanId, rowPlanType, cursor.getString(contentResourceIdIndex), cursor.getString(roleGroupsJsonIndex), cursor.getLong(updatedAtIndex)));
               }

               result = rows;
            } finally {
               cursor.close();
               // The cursor is closed before the query goes back to the pool, on both the success
               // and the error path.
               _statement.release();
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object insertAll(final List<MultiRolePlanDetailEntity> entities, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public final Unit call() {
            MultiRolePlanDetailDaoImpl.this.database.beginTransaction();

            try {
               // All entities are written inside one transaction, so either every row lands or
               // none does. An empty list just commits an empty transaction.
               MultiRolePlanDetailDaoImpl.this.insertAdapter.insert(entities);
               MultiRolePlanDetailDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               MultiRolePlanDetailDaoImpl.this.database.endTransaction();
            }
         }
      }, $completion);
   }

   @Override
   public Object deleteByBookId(final String bookId, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public final Unit call() {
            SupportSQLiteStatement _stmt = MultiRolePlanDetailDaoImpl.this.deleteByBookIdStatement.acquire();
            // The bookId is bound before the transaction starts. Only rows whose book_id equals it
            // exactly are removed.
            _stmt.bindString(1, bookId);

            Unit result;
            try {
               MultiRolePlanDetailDaoImpl.this.database.beginTransaction();

               try {
                  _stmt.executeUpdateDelete();
                  MultiRolePlanDetailDaoImpl.this.database.setTransactionSuccessful();
                  result = Unit.INSTANCE;
               } finally {
                  MultiRolePlanDetailDaoImpl.this.database.endTransaction();
               }
            } finally {
               MultiRolePlanDetailDaoImpl.this.deleteByBookIdStatement.release(_stmt);
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object deleteByPlanId(final String bookId, final String planId, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public final Unit call() {
            SupportSQLiteStatement _stmt = MultiRolePlanDetailDaoImpl.this.deleteByBookAndPlanStatement.acquire();
            // The binding order must match the placeholders: book first, then plan. Only the row
            // matching both values is deleted.
            _stmt.bindString(1, bookId);
            _stmt.bindString(2, planId);

            Unit result;
            try {
               MultiRolePlanDetailDaoImpl.this.database.beginTransaction();

               try {
                  _stmt.executeUpdateDelete();
                  MultiRolePlanDetailDaoImpl.this.database.setTransactionSuccessful();
                  result = Unit.INSTANCE;
               } finally {
                  MultiRolePlanDetailDaoImpl.this.database.endTransaction();
               }
            } finally {
               MultiRolePlanDetailDaoImpl.this.deleteByBookAndPlanStatement.release(_stmt);
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object insert(final MultiRolePlanDetailEntity entity, Continuation<? super Unit> $completion) {
      return CoroutinesRoom.execute(this.database, true, new Callable<Unit>() {
         @Override
         public final Unit call() {
            MultiRolePlanDetailDaoImpl.this.database.beginTransaction();

            try {
               // A single entity is written with the same upsert query and transaction handling as
               // insertAll.
               MultiRolePlanDetailDaoImpl.this.insertAdapter.insert(entity);
               MultiRolePlanDetailDaoImpl.this.database.setTransactionSuccessful();
               return Unit.INSTANCE;
            } finally {
               MultiRolePlanDetailDaoImpl.this.database.endTransaction();
            }
         }
      }, $completion);
   }

   @Override
   public Flow<MultiRolePlanDetailEntity> observeByPlan(String bookId, String planId) {
      String _sql = "SELECT * FROM multi_role_plan_detail_cache WHERE book_id = ? AND plan_id = ?";
      // Both bind values are set once, when the flow is built. Every later emission reuses this
      // same query object.
      final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
      _statement.bindString(1, bookId);
      _statement.bindString(2, planId);
      // The table-name array is what Room watches. Any write to multi_role_plan_detail_cache, even
      // one for another book or plan, triggers a re-query and a fresh emission.
      return CoroutinesRoom.createFlow(this.database, false, new String[]{"multi_role_plan_detail_cache"}, new Callable<MultiRolePlanDetailEntity>() {
         // The query is shared by every emission, so it is only released once the callable itself is collected.
         @Override
         protected void finalize() {
            _statement.release();
         }

         @Override
         public MultiRolePlanDetailEntity call() {
            Cursor cursor = DBUtil.query(MultiRolePlanDetailDaoImpl.this.database, _statement, false, null);

            MultiRolePlanDetailEntity result;
            try {
               int bookIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "book_id");
               int planIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "plan_id");
               int planTypeIndex = CursorUtil.getColumnIndexOrThrow(cursor, "plan_type");
               int contentResourceIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content_resource_id");
               int roleGroupsJsonIndex = CursorUtil.getColumnIndexOrThrow(cursor, "role_groups_json");
               int updatedAtIndex = CursorUtil.getColumnIndexOrThrow(cursor, "updated_at");
               MultiRolePlanDetailEntity entity = null;
               // Only the first matching row is read. If no row matches, the flow emits null, so
               // collectors must expect a missing plan.
               if (cursor.moveToFirst()) {
                  String rowBookId = cursor.getString(bookIdIndex);
                  String rowPlanId = cursor.getString(planIdIndex);
                  String rowPlanType = cursor.getString(planTypeIndex);
                  entity = new MultiRolePlanDetailEntity(rowBookId, rowPlanId, rowPlanType, cursor.getString(contentResourceIdIndex), cursor.getString(roleGroupsJsonIndex), cursor.getLong(updatedAtIndex));
               }

               result = entity;
            } finally {
               cursor.close();
            }

            return result;
         }
      });
   }

   /**
    * This returns an empty list because every column maps to a String, int or long that the cursor
    * reads directly, so no type converters are needed.
    */
   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }
}
