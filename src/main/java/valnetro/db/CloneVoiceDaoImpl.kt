/*
 * Implements CloneVoiceDao by hand on a RoomDatabase. Each write runs through
 * CoroutinesRoom.execute inside its own transaction, and each read turns a cursor into entities
 * through readList. The insert and update adapters share bindFields, so both bind the nine columns
 * in one order. The delete statements are either shared and released after use, or built on each
 * call for a variable list of ids.
 */
package valnetro.db

import androidx.room.util.newStringBuilder
import androidx.room.util.appendPlaceholders
import androidx.room.util.query as roomQuery
import androidx.room.util.createCancellationSignal
import androidx.room.util.getColumnIndexOrThrow
import android.database.Cursor
import androidx.room.CoroutinesRoom
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.sqlite.db.SupportSQLiteStatement
import kotlinx.coroutines.flow.Flow
import valnetro.model.CloneVoiceEntity
import valnetro.model.DemoAudioJsonConverter
import java.util.concurrent.Callable

/**
 * Room implementation of [CloneVoiceDao], written in the form of the generated DAO classes of
 * ReadinDatabase (the schema is the clone_voice table that ReadinDatabase_Impl creates).
 * demo_audio_list is stored as JSON through [DemoAudioJsonConverter].
 */
class CloneVoiceDaoImpl(private val __db: RoomDatabase) : CloneVoiceDao {
    private val __demoAudioJsonConverter = DemoAudioJsonConverter()

    /**
     * Used by insert and insertAll; for a list, insert binds and runs this statement once per
     * entity inside the caller's transaction.
     */
    private val __insertionAdapterOfCloneVoiceEntity = object : EntityInsertionAdapter<CloneVoiceEntity>(__db) {
        override fun createQuery(): String =
            "INSERT OR REPLACE INTO `clone_voice` (`voice_id`,`tts_id`,`title`,`portrait`,`demo_audio_list`,`lang`,`status`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?)"

        // Placeholders 1 to 9: voice_id goes at 1, then bindFields from 2 puts tts_id at 2 and so
        // on through updated_at at 9.
        override fun bind(statement: SupportSQLiteStatement, entity: CloneVoiceEntity) {
            statement.bindString(1, entity.voiceId)
            bindFields(statement, entity, 2)
        }
    }

    /**
     * handle runs this UPDATE for one entity. The row is found by voice_id, so the SET of voice_id
     * writes back the same value, and index 10 is the WHERE placeholder.
     */
    private val __updateAdapterOfCloneVoiceEntity = object : EntityDeletionOrUpdateAdapter<CloneVoiceEntity>(__db) {
        override fun createQuery(): String =
            "UPDATE OR ABORT `clone_voice` SET `voice_id` = ?,`tts_id` = ?,`title` = ?,`portrait` = ?,`demo_audio_list` = ?,`lang` = ?,`status` = ?,`created_at` = ?,`updated_at` = ? WHERE `voice_id` = ?"

        override fun bind(statement: SupportSQLiteStatement, entity: CloneVoiceEntity) {
            statement.bindString(1, entity.voiceId)
            bindFields(statement, entity, 2)
            statement.bindString(10, entity.voiceId)
        }
    }

    /**
     * SharedSQLiteStatement compiles the query once and hands out the same statement while it is
     * free, so each acquire must be matched by a release.
     */
    private val __preparedStmtOfDeleteByVoiceId = object : SharedSQLiteStatement(__db) {
        override fun createQuery(): String = "DELETE FROM clone_voice WHERE voice_id = ?"
    }

    private val __preparedStmtOfDeleteAll = object : SharedSQLiteStatement(__db) {
        override fun createQuery(): String = "DELETE FROM clone_voice"
    }

    // Binds the eight columns after voice_id, starting at index [start].
    private fun bindFields(statement: SupportSQLiteStatement, entity: CloneVoiceEntity, start: Int) {
        bindStringOrNull(statement, start, entity.ttsId)
        bindStringOrNull(statement, start + 1, entity.title)
        bindStringOrNull(statement, start + 2, entity.portrait)
        bindStringOrNull(statement, start + 3, __demoAudioJsonConverter.toJson(entity.demoAudioList))
        bindStringOrNull(statement, start + 4, entity.lang)
        // Nullable numbers bind SQL NULL instead of a value. With start 2, status lands at 7 and
        // the two times at 8 and 9.
        entity.status?.let { statement.bindLong(start + 5, it.toLong()) } ?: statement.bindNull(start + 5)
        entity.createdAt?.let { statement.bindLong(start + 6, it) } ?: statement.bindNull(start + 6)
        entity.updatedAt?.let { statement.bindLong(start + 7, it) } ?: statement.bindNull(start + 7)
    }

    /**
     * bindString takes a non-null String, so a null value is bound as SQL NULL instead.
     */
    private fun bindStringOrNull(statement: SupportSQLiteStatement, index: Int, value: String?) {
        if (value == null) statement.bindNull(index) else statement.bindString(index, value)
    }

    override suspend fun getAll(): List<CloneVoiceEntity> {
        val _statement = RoomSQLiteQuery.acquire("SELECT * FROM clone_voice", 0)
        // false means no transaction. The cancellation signal lets a cancelled coroutine stop the
        // running query, and readList releases the statement afterward.
        return CoroutinesRoom.execute(__db, false, createCancellationSignal(), Callable { readList(_statement) })
    }

    override fun observeAll(): Flow<List<CloneVoiceEntity>> {
        val _statement = RoomSQLiteQuery.acquire("SELECT * FROM clone_voice", 0)
        // The callable runs again each time clone_voice is invalidated, so release = false keeps
        // the statement for the next run instead of returning it to the pool.
        return CoroutinesRoom.createFlow(__db, false, arrayOf("clone_voice"), Callable { readList(_statement, release = false) })
    }

    override suspend fun getByVoiceId(voiceId: String): CloneVoiceEntity? {
        val _statement = RoomSQLiteQuery.acquire("SELECT * FROM clone_voice WHERE voice_id = ? LIMIT 1", 1)
        // The id fills the single placeholder; LIMIT 1 keeps the list to at most one row, and
        // firstOrNull turns no row into null.
        _statement.bindString(1, voiceId)
        return CoroutinesRoom.execute(__db, false, createCancellationSignal(), Callable { readList(_statement).firstOrNull() })
    }

    override suspend fun insert(entity: CloneVoiceEntity) {
        // true sends the callable to Room's transaction dispatcher. The begin, success mark and
        // end around the insert mean an exception rolls the write back.
        CoroutinesRoom.execute(__db, true, Callable {
            __db.beginTransaction()
            try {
                __insertionAdapterOfCloneVoiceEntity.insert(entity)
                __db.setTransactionSuccessful()
            } finally {
                __db.endTransaction()
            }
        })
    }

    override suspend fun insertAll(list: List<CloneVoiceEntity>) {
        CoroutinesRoom.execute(__db, true, Callable {
            __db.beginTransaction()
            try {
                // All entities go in one transaction, so a failure on any of them leaves none
                // written.
                __insertionAdapterOfCloneVoiceEntity.insert(list)
                __db.setTransactionSuccessful()
            } finally {
                __db.endTransaction()
            }
        })
    }

    override suspend fun upsertAll(list: List<CloneVoiceEntity>) = insertAll(list)

    override suspend fun update(entity: CloneVoiceEntity) {
        CoroutinesRoom.execute(__db, true, Callable {
            __db.beginTransaction()
            try {
                // handle binds the entity and runs the UPDATE; an entity whose voice_id has no row
                // changes nothing.
                __updateAdapterOfCloneVoiceEntity.handle(entity)
                __db.setTransactionSuccessful()
            } finally {
                __db.endTransaction()
            }
        })
    }

    override suspend fun deleteByVoiceId(voiceId: String) {
        CoroutinesRoom.execute(__db, true, Callable {
            // The statement is bound before the transaction opens, and the outer finally returns
            // it to the pool even when the delete throws.
            val _stmt = __preparedStmtOfDeleteByVoiceId.acquire()
            _stmt.bindString(1, voiceId)
            try {
                __db.beginTransaction()
                try {
                    _stmt.executeUpdateDelete()
                    __db.setTransactionSuccessful()
                } finally {
                    __db.endTransaction()
                }
            } finally {
                __preparedStmtOfDeleteByVoiceId.release(_stmt)
            }
        })
    }

    override suspend fun deleteByVoiceIds(ids: List<String>) {
        CoroutinesRoom.execute(__db, true, Callable {
            val _stringBuilder = newStringBuilder()
            _stringBuilder.append("DELETE FROM clone_voice WHERE voice_id IN (")
            // Adds one ? per id, so three ids give "IN (?,?,?)", bound at 1, 2 and 3 below.
            appendPlaceholders(_stringBuilder, ids.size)
            _stringBuilder.append(")")
            val _stmt = __db.compileStatement(_stringBuilder.toString())
            ids.forEachIndexed { i, id -> _stmt.bindString(i + 1, id) }
            __db.beginTransaction()
            try {
                _stmt.executeUpdateDelete()
                __db.setTransactionSuccessful()
            } finally {
                __db.endTransaction()
            }
        })
    }

    override suspend fun deleteAll() {
        CoroutinesRoom.execute(__db, true, Callable {
            val _stmt = __preparedStmtOfDeleteAll.acquire()
            try {
                __db.beginTransaction()
                try {
                    _stmt.executeUpdateDelete()
                    __db.setTransactionSuccessful()
                } finally {
                    __db.endTransaction()
                }
            } finally {
                __preparedStmtOfDeleteAll.release(_stmt)
            }
        })
    }

    /**
     * release decides who frees the statement. The one-shot reads pass the default true, and the
     * Flow query passes false so it can run the statement again.
     */
    private fun readList(statement: RoomSQLiteQuery, release: Boolean = true): List<CloneVoiceEntity> {
        val _cursor: Cursor = roomQuery(__db, statement, false, null)
        try {
            // Indexes are looked up by name, so the table's column order does not matter; a
            // missing column throws.
            val iVoiceId = getColumnIndexOrThrow(_cursor, "voice_id")
            val iTtsId = getColumnIndexOrThrow(_cursor, "tts_id")
            val iTitle = getColumnIndexOrThrow(_cursor, "title")
            val iPortrait = getColumnIndexOrThrow(_cursor, "portrait")
            val iDemo = getColumnIndexOrThrow(_cursor, "demo_audio_list")
            val iLang = getColumnIndexOrThrow(_cursor, "lang")
            val iStatus = getColumnIndexOrThrow(_cursor, "status")
            val iCreatedAt = getColumnIndexOrThrow(_cursor, "created_at")
            val iUpdatedAt = getColumnIndexOrThrow(_cursor, "updated_at")
            val _result = ArrayList<CloneVoiceEntity>(_cursor.count)
            while (_cursor.moveToNext()) {
                // Each column but voice_id is checked with isNull first, so a NULL stays null in
                // the entity instead of becoming a number or text.
                _result.add(
                    CloneVoiceEntity(
                        voiceId = _cursor.getString(iVoiceId),
                        ttsId = if (_cursor.isNull(iTtsId)) null else _cursor.getString(iTtsId),
                        title = if (_cursor.isNull(iTitle)) null else _cursor.getString(iTitle),
                        portrait = if (_cursor.isNull(iPortrait)) null else _cursor.getString(iPortrait),
                        demoAudioList = __demoAudioJsonConverter.fromJson(if (_cursor.isNull(iDemo)) null else _cursor.getString(iDemo)),
                        lang = if (_cursor.isNull(iLang)) null else _cursor.getString(iLang),
                        status = if (_cursor.isNull(iStatus)) null else _cursor.getInt(iStatus),
                        createdAt = if (_cursor.isNull(iCreatedAt)) null else _cursor.getLong(iCreatedAt),
                        updatedAt = if (_cursor.isNull(iUpdatedAt)) null else _cursor.getLong(iUpdatedAt),
                    )
                )
            }
            return _result
        } finally {
            _cursor.close()
            // The cursor is always closed; the statement goes back to the pool only when release
            // is true.
            if (release) statement.release()
        }
    }

    companion object {
        /**
         * Empty because the converter is created inside this class, so the database has no
         * converter instances to supply.
         */
        @JvmStatic
        fun getRequiredConverters(): List<Class<*>> = emptyList()
    }
}
