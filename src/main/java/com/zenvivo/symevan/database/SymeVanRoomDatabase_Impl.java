/*
 * Backs SymeVanRoomDatabase with one table, tb_cbas_data. It builds the open helper that creates,
 * drops, validates and opens that schema at version 1, creates the invalidation tracker for that
 * table, and hands out one lazily built CbasDataDao. Room calls createOpenHelper and
 * createInvalidationTracker while building the database. onOpen stores the opened database and
 * starts the tracker before any user callback runs, and the callbacks in mCallbacks are notified
 * on create, on open and on destructive migration.
 */
package com.zenvivo.symevan.database;

import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;

import storage.dao.CbasDataDao;
import storage.dao.CbasDataDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SymeVanRoomDatabase_Impl extends SymeVanRoomDatabase {
  // Volatile because getEventDao uses double-checked locking; it stays null until the first call.
  private volatile CbasDataDao cbasDao;

  @Override
  protected androidx.sqlite.db.SupportSQLiteOpenHelper createOpenHelper(androidx.room.DatabaseConfiguration config) {
    // Version 1 is the schema version; the identity hash written into room_master_table below is
    // also passed to the helper, which compares them when an existing database is opened.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // AUTOINCREMENT on the nullable INTEGER primary key makes SQLite assign ids that only
        // increase and are never reused; the other three columns are NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `tb_cbas_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `type` INTEGER NOT NULL, `content` TEXT NOT NULL, `time` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps a single row holding the identity hash.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0a49ee831fcc5b5f8a88265d843239dc')");
      }

      @Override
      public void dropAllTables(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // Runs only on a destructive migration, so every stored row is lost before each callback's
        // onDestructiveMigration is called.
        db.execSQL("DROP TABLE IF EXISTS `tb_cbas_data`");
        if (SymeVanRoomDatabase_Impl.this.mCallbacks != null) {
          int _size = SymeVanRoomDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            SymeVanRoomDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(androidx.sqlite.db.SupportSQLiteDatabase db) {
        if (SymeVanRoomDatabase_Impl.this.mCallbacks != null) {
          int _size = SymeVanRoomDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            SymeVanRoomDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(androidx.sqlite.db.SupportSQLiteDatabase db) {
        // mDatabase must be set and the tracker initialised before the user onOpen callbacks run,
        // so queries issued from those callbacks get a working database and invalidation.
        SymeVanRoomDatabase_Impl.this.mDatabase = db;
        SymeVanRoomDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (SymeVanRoomDatabase_Impl.this.mCallbacks != null) {
          int _size = SymeVanRoomDatabase_Impl.this.mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            SymeVanRoomDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(androidx.sqlite.db.SupportSQLiteDatabase db) {
        androidx.room.util.DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(androidx.sqlite.db.SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsTbCbasData = new HashMap<String, TableInfo.Column>(4);
        // The fourth argument is the column's position in the primary key: id is position 1 and
        // not required to be non-null, while type, content and time are NOT NULL and outside the
        // key.
        _columnsTbCbasData.put("id", new TableInfo.Column("id", "INTEGER", false, 1, null, 1));
        _columnsTbCbasData.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsTbCbasData.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, 1));
        _columnsTbCbasData.put("time", new TableInfo.Column("time", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbCbasData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbCbasData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbCbasData = new TableInfo("tb_cbas_data", _columnsTbCbasData, _foreignKeysTbCbasData, _indicesTbCbasData);
        final TableInfo _existingTbCbasData = TableInfo.read(db, "tb_cbas_data");
        // Any difference from the table on disk fails validation, and the message includes both
        // the expected and the found table descriptions.
        if (! _infoTbCbasData.equals(_existingTbCbasData)) {
          return new RoomOpenHelper.ValidationResult(false, "tb_cbas_data(com.zenvivo.symevan.database.entity.SymeVanDataEntity).\n"
                  + " Expected:\n" + _infoTbCbasData + "\n"
                  + " Found:\n" + _existingTbCbasData);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "0a49ee831fcc5b5f8a88265d843239dc", "af1e1a16f76a337b3125e8619fe3fbfb");
    // The database file name comes from config.name; a null name gives an in-memory database.
    final androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration _sqliteConfig = androidx.sqlite.db.SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow tables or views, so only tb_cbas_data is tracked for invalidation.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tb_cbas_data");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, so callers must use a background thread.
    super.assertNotMainThread();
    final androidx.sqlite.db.SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tb_cbas_data`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // These steps sit in finally, so they run even if the DELETE failed: a full WAL checkpoint,
      // then a VACUUM that is skipped while an outer transaction is still open.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CbasDataDao getEventDao() {
    // Fast path with no lock; the synchronized block checks again, so two threads racing here
    // still create only one CbasDataDaoImpl.
    if (cbasDao != null) {
      return cbasDao;
    } else {
      synchronized(this) {
        if(cbasDao == null) {
          cbasDao = new CbasDataDaoImpl(this);
        }
        return cbasDao;
      }
    }
  }
}
