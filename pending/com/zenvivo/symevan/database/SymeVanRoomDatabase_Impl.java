package com.zenvivo.symevan.database;

import androidx.room.InvalidationTracker;
import androidx.room.d0_2;
import androidx.room.util.o_2;

import storage.dao.CbasDataDao;
import storage.dao.CbasDataDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SymeVanRoomDatabase_Impl extends SymeVanRoomDatabase {
  // Volatile so the unsynchronized fast-path read in eventDao sees a fully built DAO.
  private volatile CbasDataDao cbasDao;

  @Override
  protected o3.d_2 q(androidx.room.d_2 config) {
    // Schema version 1; the two hash strings are the identity hashes Room compares with
    // room_master_table to detect a schema mismatch.
    final d0_2 _openCallback = new d0_2(config, new d0_2.b_2(1) {
      @Override
      public void a(o3.c_2 db) {
        db.p("CREATE TABLE IF NOT EXISTS `tb_cbas_data` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `type` INTEGER NOT NULL, `content` TEXT NOT NULL, `time` INTEGER NOT NULL)");
        db.p("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row id 42 holds the identity hash; it must equal the first hash passed to the open
        // callback below, or opening fails as a schema change.
        db.p("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '0a49ee831fcc5b5f8a88265d843239dc')");
      }

      @Override
      public void b(o3.c_2 db) {
        // Destructive path: the table and all its rows are dropped before callbacks are notified.
        db.p("DROP TABLE IF EXISTS `tb_cbas_data`");
        if (SymeVanRoomDatabase_Impl.this.j != null) {
          int _size = SymeVanRoomDatabase_Impl.this.j.size();
          for (int _i = 0; _i < _size; _i++) {
            SymeVanRoomDatabase_Impl.this.j.get(_i).d(db);
          }
        }
      }

      @Override
      protected void c(o3.c_2 db) {
        if (SymeVanRoomDatabase_Impl.this.j != null) {
          int _size = SymeVanRoomDatabase_Impl.this.j.size();
          for (int _i = 0; _i < _size; _i++) {
            SymeVanRoomDatabase_Impl.this.j.get(_i).b(db);
          }
        }
      }

      @Override
      public void d(o3.c_2 db) {
        // Stores the open database before running open callbacks so they can use it.
        SymeVanRoomDatabase_Impl.this.a = db;
        SymeVanRoomDatabase_Impl.this.O(db);
        if (SymeVanRoomDatabase_Impl.this.j != null) {
          int _size = SymeVanRoomDatabase_Impl.this.j.size();
          for (int _i = 0; _i < _size; _i++) {
            SymeVanRoomDatabase_Impl.this.j.get(_i).f(db);
          }
        }
      }

      @Override
      public void e(o3.c_2 db) {
      }

      @Override
      public void f(o3.c_2 db) {
        androidx.room.util.b_2.c(db);
      }

      @Override
      protected d0_2.c_2 g(o3.c_2 db) {
        final HashMap<String, o_2.a_2> _columnsTbCbasData = new HashMap<String, o_2.a_2>(4);
        // Columns must match the entity exactly; only id is nullable, being the primary key at
        // position 1.
        _columnsTbCbasData.put("id", new o_2.a_2("id", "INTEGER", false, 1, null, 1));
        _columnsTbCbasData.put("type", new o_2.a_2("type", "INTEGER", true, 0, null, 1));
        _columnsTbCbasData.put("content", new o_2.a_2("content", "TEXT", true, 0, null, 1));
        _columnsTbCbasData.put("time", new o_2.a_2("time", "INTEGER", true, 0, null, 1));
        final HashSet<o_2.c_2> _foreignKeysTbCbasData = new HashSet<o_2.c_2>(0);
        final HashSet<o_2.d_2> _indicesTbCbasData = new HashSet<o_2.d_2>(0);
        final o_2 _infoTbCbasData = new o_2("tb_cbas_data", _columnsTbCbasData, _foreignKeysTbCbasData, _indicesTbCbasData);
        final o_2 _existingTbCbasData = o_2.a(db, "tb_cbas_data");
        // Any mismatch in columns, keys or indices fails validation with both schemas in the
        // message, instead of letting queries run against the wrong layout.
        if (! _infoTbCbasData.equals(_existingTbCbasData)) {
          return new d0_2.c_2(false, "tb_cbas_data(com.zenvivo.symevan.database.entity.SymeVanDataEntity).\n"
                  + " Expected:\n" + _infoTbCbasData + "\n"
                  + " Found:\n" + _existingTbCbasData);
        }
        return new d0_2.c_2(true, null);
      }
    }, "0a49ee831fcc5b5f8a88265d843239dc", "af1e1a16f76a337b3125e8619fe3fbfb");
    final o3.d_2.b_2 _sqliteConfig = o3.d_2.b_2.a(config.a).c(config.b).b(_openCallback).a();
    final o3.d_2 _helper = config.c.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker o() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only tb_cbas_data is tracked; no views or FTS shadow tables are present.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tb_cbas_data");
  }

  @Override
  public CbasDataDao eventDao() {
    // Double-checked locking: the first read avoids the lock once the DAO exists, and the second
    // check under the lock stops two threads from building it.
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
