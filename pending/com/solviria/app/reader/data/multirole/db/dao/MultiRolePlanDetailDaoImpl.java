package com.solviria.app.reader.data.multirole.db.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.RoomDatabase;
import androidx.room.e0_2;
import androidx.room.g0_2;
import androidx.room.i_2;
import androidx.room.util.a_2;
import androidx.room.util.b_2;

import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanDetailEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jr.r_2;

import kotlinx.coroutines.flow.Flow;

import nr.c_2;

import o3.g_2;

/**
 * Room DAO for the plan detail cache; every write runs in its own transaction, and each read maps
 * rows to entities by looking up column names rather than fixed positions.
 */
public final class MultiRolePlanDetailDaoImpl implements MultiRolePlanDetailDao {
   private final RoomDatabase database;
   private final i_2<MultiRolePlanDetailEntity> insertAdapter;
   private final g0_2 deleteAllStatement;
   private final g0_2 deleteByBookIdStatement;
   private final g0_2 deleteByBookAndPlanStatement;

   public MultiRolePlanDetailDaoImpl(RoomDatabase __db) {
      super();
      this.database = __db;
      this.insertAdapter = new i_2<MultiRolePlanDetailEntity>(__db) {
         @Override
         protected String e() {
            // OR REPLACE makes a second insert with the same key overwrite the stored row instead
            // of failing, so insertAll and upsert both act as upserts.
            return "INSERT OR REPLACE INTO `multi_role_plan_detail_cache` (`book_id`,`plan_id`,`plan_type`,`content_resource_id`,`role_groups_json`,`updated_at`) VALUES (?,?,?,?,?,?)";
         }

         @Override
         protected void j(g_2 statement, MultiRolePlanDetailEntity entity) {
            // Bind indexes are 1-based and must follow the column list order in the INSERT text;
            // reordering either side silently stores values in the wrong columns.
            statement.h0(1, entity.getBookId());
            statement.h0(2, entity.getPlanId());
            statement.h0(3, entity.getPlanType());
            statement.h0(4, entity.getContentResourceId());
            statement.h0(5, entity.getRoleGroupsJson());
            // updated_at is the only column bound as a number; all other columns are bound as
            // text.
            statement.g(6, entity.getUpdatedAt());
         }
      };
      this.deleteAllStatement = new g0_2(__db) {
         @Override
         public String e() {
            return "DELETE FROM multi_role_plan_detail_cache";
         }
      };
      this.deleteByBookIdStatement = new g0_2(__db) {
         @Override
         public String e() {
            return "DELETE FROM multi_role_plan_detail_cache WHERE book_id = ?";
         }
      };
      this.deleteByBookAndPlanStatement = new g0_2(__db) {
         @Override
         public String e() {
            return "DELETE FROM multi_role_plan_detail_cache WHERE book_id = ? AND plan_id = ?";
         }
      };
   }

   @Override
   public Object deleteAll(c_2<? super r_2> $completion) {
      // The true flag marks this as a transaction; the begin, mark-successful and end calls below
      // must stay paired.
      return CoroutinesRoom.c(this.database, true, new Callable<r_2>() {
         @Override
         public final r_2 call() {
            // The delete statement object is shared and reused, so it is acquired here and handed
            // back in the outer finally even when the delete throws.
            g_2 _stmt = MultiRolePlanDetailDaoImpl.this.deleteAllStatement.b();

            r_2 result;
            try {
               MultiRolePlanDetailDaoImpl.this.database.h();

               try {
                  _stmt.s();
                  // Marking success before end commits the transaction; if the delete throws, this
                  // is skipped and end rolls back.
                  MultiRolePlanDetailDaoImpl.this.database.U();
                  result = r_2.a;
               } finally {
                  MultiRolePlanDetailDaoImpl.this.database.r();
               }
            } finally {
               MultiRolePlanDetailDaoImpl.this.deleteAllStatement.h(_stmt);
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object getAll(c_2<? super List<MultiRolePlanDetailEntity>> $completion) {
      String _sql = "SELECT * FROM multi_role_plan_detail_cache";
      // Zero bind arguments, since this query has no placeholders.
      final e0_2 _statement = e0_2.j(_sql, 0);
      CancellationSignal cancellationSignal = b_2.a();
      return CoroutinesRoom.b(this.database, false, cancellationSignal, new Callable<List<MultiRolePlanDetailEntity>>() {
         @Override
         public final List<MultiRolePlanDetailEntity> call() {
            // An empty table yields an empty list, never null.
            Cursor cursor = b_2.g(MultiRolePlanDetailDaoImpl.this.database, _statement, false, null);

            List<MultiRolePlanDetailEntity> result;
            try {
               int bookIdIndex = a_2.e(cursor, "book_id");
               int planIdIndex = a_2.e(cursor, "plan_id");
               int planTypeIndex = a_2.e(cursor, "plan_type");
               int contentResourceIdIndex = a_2.e(cursor, "content_resource_id");
               int roleGroupsJsonIndex = a_2.e(cursor, "role_groups_json");
               int updatedAtIndex = a_2.e(cursor, "updated_at");
               // The list is sized to the row count up front, so it does not grow while rows are
               // added.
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
               // One-shot query: the statement is released once the cursor is done, unlike the
               // observed query further down.
               _statement.r();
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object insertAll(final List<MultiRolePlanDetailEntity> entities, c_2<? super r_2> $completion) {
      return CoroutinesRoom.c(this.database, true, new Callable<r_2>() {
         @Override
         public final r_2 call() {
            MultiRolePlanDetailDaoImpl.this.database.h();

            try {
               // The whole list is written in a single transaction, so a failure partway through
               // leaves none of the rows stored.
               MultiRolePlanDetailDaoImpl.this.insertAdapter.k(entities);
               MultiRolePlanDetailDaoImpl.this.database.U();
               return r_2.a;
            } finally {
               MultiRolePlanDetailDaoImpl.this.database.r();
            }
         }
      }, $completion);
   }

   @Override
   public Object deleteByBookId(final String bookId, c_2<? super r_2> $completion) {
      return CoroutinesRoom.c(this.database, true, new Callable<r_2>() {
         @Override
         public final r_2 call() {
            g_2 _stmt = MultiRolePlanDetailDaoImpl.this.deleteByBookIdStatement.b();
            // Binding happens before the transaction begins; only the execution is wrapped.
            _stmt.h0(1, bookId);

            r_2 result;
            try {
               MultiRolePlanDetailDaoImpl.this.database.h();

               try {
                  _stmt.s();
                  MultiRolePlanDetailDaoImpl.this.database.U();
                  result = r_2.a;
               } finally {
                  MultiRolePlanDetailDaoImpl.this.database.r();
               }
            } finally {
               MultiRolePlanDetailDaoImpl.this.deleteByBookIdStatement.h(_stmt);
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object deleteByPlanId(final String bookId, final String planId, c_2<? super r_2> $completion) {
      return CoroutinesRoom.c(this.database, true, new Callable<r_2>() {
         @Override
         public final r_2 call() {
            g_2 _stmt = MultiRolePlanDetailDaoImpl.this.deleteByBookAndPlanStatement.b();
            // Parameter order matches the WHERE clause: the book first, then the plan.
            _stmt.h0(1, bookId);
            _stmt.h0(2, planId);

            r_2 result;
            try {
               MultiRolePlanDetailDaoImpl.this.database.h();

               try {
                  _stmt.s();
                  MultiRolePlanDetailDaoImpl.this.database.U();
                  result = r_2.a;
               } finally {
                  MultiRolePlanDetailDaoImpl.this.database.r();
               }
            } finally {
               MultiRolePlanDetailDaoImpl.this.deleteByBookAndPlanStatement.h(_stmt);
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object upsert(final MultiRolePlanDetailEntity entity, c_2<? super r_2> $completion) {
      return CoroutinesRoom.c(this.database, true, new Callable<r_2>() {
         @Override
         public final r_2 call() {
            MultiRolePlanDetailDaoImpl.this.database.h();

            try {
               MultiRolePlanDetailDaoImpl.this.insertAdapter.l(entity);
               MultiRolePlanDetailDaoImpl.this.database.U();
               return r_2.a;
            } finally {
               MultiRolePlanDetailDaoImpl.this.database.r();
            }
         }
      }, $completion);
   }

   @Override
   public Flow<MultiRolePlanDetailEntity> observeByPlan(String bookId, String planId) {
      String _sql = "SELECT * FROM multi_role_plan_detail_cache WHERE book_id = ? AND plan_id = ?";
      // Two placeholders, bound once here; every re-run of the query reuses these same values.
      final e0_2 _statement = e0_2.j(_sql, 2);
      _statement.h0(1, bookId);
      _statement.h0(2, planId);
      // The table name list tells Room which table changes make this query run again and emit a
      // fresh value.
      return CoroutinesRoom.a(this.database, false, new String[]{"multi_role_plan_detail_cache"}, new Callable<MultiRolePlanDetailEntity>() {
         // The query is shared by every emission, so it is only released once the callable itself is collected.
         @Override
         protected void finalize() {
            _statement.r();
         }

         @Override
         public MultiRolePlanDetailEntity call() {
            Cursor cursor = b_2.g(MultiRolePlanDetailDaoImpl.this.database, _statement, false, null);

            MultiRolePlanDetailEntity result;
            try {
               int bookIdIndex = a_2.e(cursor, "book_id");
               int planIdIndex = a_2.e(cursor, "plan_id");
               int planTypeIndex = a_2.e(cursor, "plan_type");
               int contentResourceIdIndex = a_2.e(cursor, "content_resource_id");
               int roleGroupsJsonIndex = a_2.e(cursor, "role_groups_json");
               int updatedAtIndex = a_2.e(cursor, "updated_at");
               MultiRolePlanDetailEntity entity = null;
               // Only the first matching row is read; when no row matches, the flow emits null.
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

   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }
}
