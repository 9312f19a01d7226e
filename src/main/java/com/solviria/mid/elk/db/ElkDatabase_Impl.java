/*
 * Room database implementation with two tables. The first is a queue of pending events, each
 * holding a JSON payload, a creation time in milliseconds and a payload byte size. The second is a
 * retry-state table keyed by id, with an attempt count, a next allowed time and a cooling_down
 * value. createOpenHelper wires a version-1 delegate into RoomOpenHelper, which creates, drops,
 * validates and opens the schema through the delegate's callbacks. The invalidation tracker
 * watches the same two tables, clearAllTables empties both, and elkEventDao lazily builds one
 * PendingEventDao that every caller of this instance shares.
 */
package com.solviria.mid.elk.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import data.eventlog.ElkEventDao;
import data.eventlog.PendingEventDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ElkDatabase_Impl extends ElkDatabase {
  /**
   * volatile makes the double-checked locking in elkEventDao work: a thread that sees a non-null
   * value also sees a fully constructed DAO.
   */
  private volatile ElkEventDao _elkEventDao;

  @Override
  @NonNull
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The helper takes its context and file name from the Room configuration. It is then created
    // by the configured factory, so the actual SQLite implementation comes from config.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
          @Override
          public void createAllTables(@NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
            // local_id uses AUTOINCREMENT, so ids only grow and a deleted id is not handed out
            // again. The index on created_at_ms lets rows be ordered or filtered by creation time
            // without a full scan.
            db.execSQL("CREATE TABLE IF NOT EXISTS `elk_pending_event` (`local_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `payload_json` TEXT NOT NULL, `created_at_ms` INTEGER NOT NULL, `payload_bytes` INTEGER NOT NULL)");
            db.execSQL("CREATE INDEX IF NOT EXISTS `index_elk_pending_event_created_at_ms` ON `elk_pending_event` (`created_at_ms`)");
            // id is a plain primary key with no AUTOINCREMENT, so the caller must supply it and a
            // second insert with the same id conflicts.
            db.execSQL("CREATE TABLE IF NOT EXISTS `elk_retry_state` (`id` INTEGER NOT NULL, `attempt_count` INTEGER NOT NULL, `next_allowed_at_ms` INTEGER NOT NULL, `cooling_down` INTEGER NOT NULL, PRIMARY KEY(`id`))");
            db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
            // The stored identity hash must equal the first hash passed to RoomOpenHelper below.
            // Otherwise the schema on disk is treated as not matching this code.
            db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '85710e79f8ab035fb0cd1f2f27c075e4')");
          }

          @Override
          public void dropAllTables(@NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
            // Both tables are dropped before callbacks are told of the destructive migration, so
            // callbacks see the tables already gone.
            db.execSQL("DROP TABLE IF EXISTS `elk_pending_event`");
            db.execSQL("DROP TABLE IF EXISTS `elk_retry_state`");
            final List<? extends RoomDatabase.Callback> _callbacks = ElkDatabase_Impl.this.mCallbacks;
            if (_callbacks != null) {
              for (RoomDatabase.Callback _callback : _callbacks) {
                _callback.onDestructiveMigration(db);
              }
            }
          }

          @Override
          public void onCreate(@NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
            final List<? extends RoomDatabase.Callback> _callbacks = ElkDatabase_Impl.this.mCallbacks;
            if (_callbacks != null) {
              for (RoomDatabase.Callback _callback : _callbacks) {
                _callback.onCreate(db);
              }
            }
          }

          @Override
          public void onOpen(@NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
            // The database reference and the invalidation tracker are set up before user callbacks
            // run, so a callback that queries here finds a usable database.
            ElkDatabase_Impl.this.mDatabase = db;
            ElkDatabase_Impl.this.internalInitInvalidationTracker(db);
            final List<? extends RoomDatabase.Callback> _callbacks = ElkDatabase_Impl.this.mCallbacks;
            if (_callbacks != null) {
              for (RoomDatabase.Callback _callback : _callbacks) {
                _callback.onOpen(db);
              }
            }
          }

          @Override
          public void onPostMigrate(@NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
          }

          @Override
          public void onPreMigrate(@NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
            // Removes any full-text-search sync triggers before migration steps alter tables.
            DBUtil.dropFtsSyncTriggers(db);
          }

          @Override
          @NonNull
          public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final androidx.sqlite.db.SupportSQLiteDatabase db) {
            // Each expected table is described as columns, foreign keys and indices, then compared
            // with what TableInfo.read finds on disk. The pending-event table is checked first, so
            // a mismatch there is reported alone and hides any mismatch in elk_retry_state. In
            // each Column, true means NOT NULL and the following number is the primary-key
            // position: 1 for the key column, 0 for the rest.
            final HashMap<String, TableInfo.Column> _columnsElkPendingEvent = new HashMap<String, TableInfo.Column>(4);
            _columnsElkPendingEvent.put("local_id", new TableInfo.Column("local_id", "INTEGER", true, 1, null, 1));
            _columnsElkPendingEvent.put("payload_json", new TableInfo.Column("payload_json", "TEXT", true, 0, null, 1));
            _columnsElkPendingEvent.put("created_at_ms", new TableInfo.Column("created_at_ms", "INTEGER", true, 0, null, 1));
            _columnsElkPendingEvent.put("payload_bytes", new TableInfo.Column("payload_bytes", "INTEGER", true, 0, null, 1));
            final HashSet<TableInfo.ForeignKey> _foreignKeysElkPendingEvent = new HashSet<TableInfo.ForeignKey>(0);
            final HashSet<TableInfo.Index> _indicesElkPendingEvent = new HashSet<TableInfo.Index>(1);
            // A non-unique ascending index, matching the CREATE INDEX statement above.
            _indicesElkPendingEvent.add(new TableInfo.Index("index_elk_pending_event_created_at_ms", false, Arrays.asList("created_at_ms"), Arrays.asList("ASC")));
            final TableInfo _infoElkPendingEvent = new TableInfo("elk_pending_event", _columnsElkPendingEvent, _foreignKeysElkPendingEvent, _indicesElkPendingEvent);
            final TableInfo _existingElkPendingEvent = TableInfo.read(db, "elk_pending_event");
            if (!_infoElkPendingEvent.equals(_existingElkPendingEvent)) {
              return new RoomOpenHelper.ValidationResult(false, "elk_pending_event(com.solviria.mid.elk.db.ElkEventEntity).\n"
                  + " Expected:\n" + _infoElkPendingEvent + "\n"
                  + " Found:\n" + _existingElkPendingEvent);
            }
            final HashMap<String, TableInfo.Column> _columnsElkRetryState = new HashMap<String, TableInfo.Column>(4);
            _columnsElkRetryState.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
            _columnsElkRetryState.put("attempt_count", new TableInfo.Column("attempt_count", "INTEGER", true, 0, null, 1));
            _columnsElkRetryState.put("next_allowed_at_ms", new TableInfo.Column("next_allowed_at_ms", "INTEGER", true, 0, null, 1));
            _columnsElkRetryState.put("cooling_down", new TableInfo.Column("cooling_down", "INTEGER", true, 0, null, 1));
            final HashSet<TableInfo.ForeignKey> _foreignKeysElkRetryState = new HashSet<TableInfo.ForeignKey>(0);
            final HashSet<TableInfo.Index> _indicesElkRetryState = new HashSet<TableInfo.Index>(0);
            final TableInfo _infoElkRetryState = new TableInfo("elk_retry_state", _columnsElkRetryState, _foreignKeysElkRetryState, _indicesElkRetryState);
            final TableInfo _existingElkRetryState = TableInfo.read(db, "elk_retry_state");
            if (!_infoElkRetryState.equals(_existingElkRetryState)) {
              return new RoomOpenHelper.ValidationResult(false, "elk_retry_state(com.solviria.mid.elk.db.ElkRetryStateEntity).\n"
                  + " Expected:\n" + _infoElkRetryState + "\n"
                  + " Found:\n" + _existingElkRetryState);
            }
            // Only reached when both tables match exactly.
            return new RoomOpenHelper.ValidationResult(true, null);
          }
        }, "85710e79f8ab035fb0cd1f2f27c075e4", "8661b2f0d0b5aad59fd78662cb34954d"))
        .build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist, so the tracker watches only the two listed table names.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "elk_pending_event", "elk_retry_state");
  }

  @Override
  public void clearAllTables() {
    // Refuses calls on the main thread, since the deletes, checkpoint and VACUUM all block.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or, if one fails,
      // neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `elk_pending_event`");
      _db.execSQL("DELETE FROM `elk_retry_state`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes pending pages into the main file.
      // VACUUM then compacts the file, but only when no outer transaction is still open, because
      // SQLite cannot VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // The converters required for the ElkEventDao interface are the ones its PendingEventDao
    // implementation declares.
    _typeConvertersMap.put(ElkEventDao.class, PendingEventDao.getRequiredTypeConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends androidx.room.migration.AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so an empty set is returned.
    return new HashSet<Class<? extends androidx.room.migration.AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<androidx.room.migration.Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends androidx.room.migration.AutoMigrationSpec>, androidx.room.migration.AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations exist, so any schema version change must rely on the migrations supplied
    // through the builder.
    return new ArrayList<androidx.room.migration.Migration>();
  }

  @Override
  public ElkEventDao elkEventDao() {
    // The fast path skips the lock once the DAO exists. The synchronized re-check means two racing
    // first calls still create only one PendingEventDao.
    if (_elkEventDao != null) {
      return _elkEventDao;
    } else {
      synchronized(this) {
        if(_elkEventDao == null) {
          _elkEventDao = new PendingEventDao(this);
        }
        return _elkEventDao;
      }
    }
  }
}
