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
import androidx.room.y_2;

import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanSummaryEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import jr.r_2;

import kotlinx.coroutines.flow.Flow;

import nr.c_2;

import o3.g_2;

/**
 * Room DAO for the plan summary cache, with the same transaction and statement-release pattern as
 * the detail cache DAO.
 */
public final class MultiRolePlanSummaryDaoImpl implements MultiRolePlanSummaryDao {
   private final RoomDatabase database;
   private final i_2<MultiRolePlanSummaryEntity> insertAdapter;
   private final g0_2 deleteAllStatement;
   private final g0_2 deleteByBookIdStatement;
   private final g0_2 deleteByBookAndPlanStatement;

   public MultiRolePlanSummaryDaoImpl(RoomDatabase __db) {
      super();
      this.database = __db;
      this.insertAdapter = new i_2<MultiRolePlanSummaryEntity>(__db) {
         @Override
         protected String e() {
            // Column order differs from the detail table: content_resource_id comes second. The
            // bind indexes below follow this list.
            return "INSERT OR REPLACE INTO `multi_role_plan_summary_cache` (`book_id`,`content_resource_id`,`plan_id`,`plan_type`,`name`,`preview_scripts_json`,`sort_order`,`updated_at`) VALUES (?,?,?,?,?,?,?,?)";
         }

         @Override
         protected void j(g_2 statement, MultiRolePlanSummaryEntity entity) {
            statement.h0(1, entity.getBookId());
            statement.h0(2, entity.getContentResourceId());
            statement.h0(3, entity.getPlanId());
            statement.h0(4, entity.getPlanType());
            statement.h0(5, entity.getName());
            statement.h0(6, entity.getPreviewScriptsJson());
            // sort_order and updated_at are the only columns bound as numbers; the read side gets
            // sort_order as an int and updated_at as a long.
            statement.g(7, entity.getSortOrder());
            statement.g(8, entity.getUpdatedAt());
         }
      };
      this.deleteAllStatement = new g0_2(__db) {
         @Override
         public String e() {
            return "DELETE FROM multi_role_plan_summary_cache";
         }
      };
      this.deleteByBookIdStatement = new g0_2(__db) {
         @Override
         public String e() {
            return "DELETE FROM multi_role_plan_summary_cache WHERE book_id = ?";
         }
      };
      this.deleteByBookAndPlanStatement = new g0_2(__db) {
         @Override
         public String e() {
            return "DELETE FROM multi_role_plan_summary_cache WHERE book_id = ? AND plan_id = ?";
         }
      };
   }

   @Override
   public Object deleteAll(c_2<? super r_2> $completion) {
      return CoroutinesRoom.c(this.database, true, new Callable<r_2>() {
         @Override
         public final r_2 call() {
            // The statement is handed back in the outer finally so the shared instance can be
            // reused after a failed delete too.
            g_2 _stmt = MultiRolePlanSummaryDaoImpl.this.deleteAllStatement.b();

            r_2 result;
            try {
               MultiRolePlanSummaryDaoImpl.this.database.h();

               try {
                  _stmt.s();
                  // Skipped when the delete throws, so end rolls the transaction back instead of
                  // committing.
                  MultiRolePlanSummaryDaoImpl.this.database.U();
                  result = r_2.a;
               } finally {
                  MultiRolePlanSummaryDaoImpl.this.database.r();
               }
            } finally {
               MultiRolePlanSummaryDaoImpl.this.deleteAllStatement.h(_stmt);
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object getAll(c_2<? super List<MultiRolePlanSummaryEntity>> $completion) {
      String _sql = "SELECT * FROM multi_role_plan_summary_cache";
      final e0_2 _statement = e0_2.j(_sql, 0);
      CancellationSignal cancellationSignal = b_2.a();
      return CoroutinesRoom.b(this.database, false, cancellationSignal, new Callable<List<MultiRolePlanSummaryEntity>>() {
         @Override
         public final List<MultiRolePlanSummaryEntity> call() {
            // Reads every book's summaries with no defined order; use getByBookId for sort order.
            Cursor cursor = b_2.g(MultiRolePlanSummaryDaoImpl.this.database, _statement, false, null);

            List<MultiRolePlanSummaryEntity> result;
            try {
               int bookIdIndex = a_2.e(cursor, "book_id");
               int contentResourceIdIndex = a_2.e(cursor, "content_resource_id");
               int planIdIndex = a_2.e(cursor, "plan_id");
               int planTypeIndex = a_2.e(cursor, "plan_type");
               int nameIndex = a_2.e(cursor, "name");
               int previewScriptsJsonIndex = a_2.e(cursor, "preview_scripts_json");
               int sortOrderIndex = a_2.e(cursor, "sort_order");
               int updatedAtIndex = a_2.e(cursor, "updated_at");
               // Presized to the row count; an empty table gives an empty list.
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
               // Released here because this query runs only once.
               _statement.r();
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object insertAll(final List<MultiRolePlanSummaryEntity> summaries, c_2<? super r_2> $completion) {
      return CoroutinesRoom.c(this.database, true, new Callable<r_2>() {
         @Override
         public final r_2 call() {
            MultiRolePlanSummaryDaoImpl.this.database.h();

            try {
               // All summaries go in one transaction; matching keys are overwritten because of OR
               // REPLACE.
               MultiRolePlanSummaryDaoImpl.this.insertAdapter.k(summaries);
               MultiRolePlanSummaryDaoImpl.this.database.U();
               return r_2.a;
            } finally {
               MultiRolePlanSummaryDaoImpl.this.database.r();
            }
         }
      }, $completion);
   }

   @Override
   public Object getByBookId(String bookId, c_2<? super List<MultiRolePlanSummaryEntity>> $completion) {
      // Rows come back ascending by sort_order; rows with equal sort_order have no guaranteed
      // relative order.
      String _sql = "SELECT * FROM multi_role_plan_summary_cache WHERE book_id = ? ORDER BY sort_order ASC";
      final e0_2 _statement = e0_2.j(_sql, 1);
      _statement.h0(1, bookId);
      CancellationSignal cancellationSignal = b_2.a();
      return CoroutinesRoom.b(this.database, false, cancellationSignal, new Callable<List<MultiRolePlanSummaryEntity>>() {
         @Override
         public final List<MultiRolePlanSummaryEntity> call() {
            Cursor cursor = b_2.g(MultiRolePlanSummaryDaoImpl.this.database, _statement, false, null);

            List<MultiRolePlanSummaryEntity> result;
            try {
               int bookIdIndex = a_2.e(cursor, "book_id");
               int contentResourceIdIndex = a_2.e(cursor, "content_resource_id");
               int planIdIndex = a_2.e(cursor, "plan_id");
               int planTypeIndex = a_2.e(cursor, "plan_type");
               int nameIndex = a_2.e(cursor, "name");
               int previewScriptsJsonIndex = a_2.e(cursor, "preview_scripts_json");
               int sortOrderIndex = a_2.e(cursor, "sort_order");
               int updatedAtIndex = a_2.e(cursor, "updated_at");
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
               // One-shot query: the statement is released right after the cursor closes.
               _statement.r();
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public Object deleteByBookId(final String bookId, c_2<? super r_2> $completion) {
      return CoroutinesRoom.c(this.database, true, new Callable<r_2>() {
         @Override
         public final r_2 call() {
            g_2 _stmt = MultiRolePlanSummaryDaoImpl.this.deleteByBookIdStatement.b();
            _stmt.h0(1, bookId);

            r_2 result;
            try {
               MultiRolePlanSummaryDaoImpl.this.database.h();

               try {
                  _stmt.s();
                  MultiRolePlanSummaryDaoImpl.this.database.U();
                  result = r_2.a;
               } finally {
                  MultiRolePlanSummaryDaoImpl.this.database.r();
               }
            } finally {
               MultiRolePlanSummaryDaoImpl.this.deleteByBookIdStatement.h(_stmt);
            }

            return result;
         }
      }, $completion);
   }

   @Override
   public kotlinx.coroutines.flow.Flow<List<MultiRolePlanSummaryEntity>> observeByBookId(String bookId) {
      String _sql = "SELECT * FROM multi_role_plan_summary_cache WHERE book_id = ? ORDER BY sort_order ASC";
      final e0_2 _statement = e0_2.j(_sql, 1);
      _statement.h0(1, bookId);
      // Emits again whenever the summary table changes, including changes to other books, and
      // re-runs the same bound query each time.
      return CoroutinesRoom.a(this.database, false, new String[]{"multi_role_plan_summary_cache"}, new Callable<List<MultiRolePlanSummaryEntity>>() {
         // The query is shared by every emission, so it is only released once the callable itself is collected.
         @Override
         protected void finalize() {
            _statement.r();
         }

         @Override
         public List<MultiRolePlanSummaryEntity> call() {
            Cursor cursor = b_2.g(MultiRolePlanSummaryDaoImpl.this.database, _statement, false, null);

            List<MultiRolePlanSummaryEntity> result;
            try {
               int bookIdIndex = a_2.e(cursor, "book_id");
               int contentResourceIdIndex = a_2.e(cursor, "content_resource_id");
               int planIdIndex = a_2.e(cursor, "plan_id");
               int planTypeIndex = a_2.e(cursor, "plan_type");
               int nameIndex = a_2.e(cursor, "name");
               int previewScriptsJsonIndex = a_2.e(cursor, "preview_scripts_json");
               int sortOrderIndex = a_2.e(cursor, "sort_order");
               int updatedAtIndex = a_2.e(cursor, "updated_at");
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
               // The statement is not released here because later emissions reuse it; finalize
               // releases it.
               cursor.close();
            }

            return result;
         }
      });
   }

   @Override
   public Object deleteByPlanId(final String bookId, final String planId, c_2<? super r_2> $completion) {
      return CoroutinesRoom.c(this.database, true, new Callable<r_2>() {
         @Override
         public final r_2 call() {
            g_2 _stmt = MultiRolePlanSummaryDaoImpl.this.deleteByBookAndPlanStatement.b();
            // The bind order must match the WHERE clause: book_id is first, plan_id second.
            _stmt.h0(1, bookId);
            _stmt.h0(2, planId);

            r_2 result;
            try {
               MultiRolePlanSummaryDaoImpl.this.database.h();

               try {
                  _stmt.s();
                  MultiRolePlanSummaryDaoImpl.this.database.U();
                  result = r_2.a;
               } finally {
                  MultiRolePlanSummaryDaoImpl.this.database.r();
               }
            } finally {
               MultiRolePlanSummaryDaoImpl.this.deleteByBookAndPlanStatement.h(_stmt);
            }

            return result;
         }
      }, $completion);
   }

   // Delegates to the interface's default replace logic.
   private final Object replaceSummariesInternal$shadow0(String bookId, List summaries, c_2 $completion) {
      // Calls the interface's default body with this DAO as the receiver, so its inner DAO calls
      // go through the generated methods above.
      return MultiRolePlanSummaryDao.DefaultImpls.replaceByBookId(this, bookId, summaries, $completion);
   }

   // Runs the default replace logic inside a database transaction.
   @Override
   public Object replaceByBookId(final String bookId, List<MultiRolePlanSummaryEntity> summaries, c_2<? super r_2> $completion) {
      // Wrapping the default logic in one transaction makes the replace all-or-nothing: readers
      // never see a half-replaced set of summaries for the book.
      return y_2.d(this.database, continuation -> replaceSummariesInternal$shadow0(bookId, summaries, continuation), $completion);
   }

   public static List<Class<?>> getRequiredConverters() {
      return Collections.emptyList();
   }
}
