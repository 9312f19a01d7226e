/*
 * Keeps one Room database per user and environment file, cached in a concurrent map, with five
 * entity tables and a chain of schema migrations from version 1 up to 11. getOrCreate builds the
 * file name, returns a cached instance or builds one with every migration registered, and stores
 * it. closeDatabases closes every cached instance and empties the map, so the next getOrCreate
 * call for a file builds a fresh instance. The migrations are only referenced from getOrCreate,
 * through the private fields or their getters.
 */
package com.solviria.app.data.db

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.solviria.app.core.env.Environment
import com.solviria.app.data.db.entity.AiConversationSessionEntity
import com.solviria.app.data.db.entity.BookEntity
import com.solviria.app.data.db.entity.CloneVoiceEntity
import com.solviria.app.data.db.entity.ConversationEntity
import com.solviria.app.data.db.entity.NoteEntity
import dao.AiConversationSessionDao
import dao.BookDao
import dao.NoteDao
import dao.VoiceDao
import dbmigration.DatabaseMigration
import log.LogUtil
import sqldb.SqlDatabase
import voice.CloneVoiceDao

/**
 * The version here must equal the highest end version among the registered migrations. Raising it
 * needs a new migration ending at the new number, added to the builder chain in getOrCreate.
 */
@Database(
    entities = [BookEntity::class, NoteEntity::class, ConversationEntity::class, AiConversationSessionEntity::class,CloneVoiceEntity::class],
    version = 11,
    exportSchema = false
)
/**
 * Room generates the concrete subclass, and each abstract getter returns a DAO bound to this
 * instance.
 */
abstract class AppDatabase : RoomDatabase() {
    abstract fun getBookDao(): BookDao
    abstract fun getNoteDao(): NoteDao
    abstract fun getConversationDao(): CloneVoiceDao
    abstract fun getAiConversationSessionDao(): AiConversationSessionDao
    abstract fun getCloneVoiceDao(): VoiceDao


    companion object {
        /**
         * The map's own get and put are thread-safe. closeDatabases clears this same map rather
         * than assigning a new one.
         */
        @Volatile
        private var databases: MutableMap<String, AppDatabase> = ConcurrentHashMap()

        /**
         * One Room database per userId and environment; the file name also carries env.value, so the same user
         * under two environments gets two separate files.
         */
        fun getOrCreate(context: Context, env: Environment, userId: String): AppDatabase {
            // The map is read outside the lock, so two threads can both miss and both enter the
            // synchronized block; the block re-checks the map so the second caller reuses the
            // instance stored by the first.
            val dbName = "readin_${env.value}_${userId}.db"
            return databases[dbName] ?: synchronized(this) {
                // This return leaves getOrCreate itself from inside the inline synchronized block,
                // releasing the lock. It hands back the cached instance without building a second
                // one.
                databases[dbName]?.let { return it }
                // Passing applicationContext keeps the cached instance from holding a
                // shorter-lived context. For env.value v and userId 42, the file is
                // readin_v_42.db. Room chains migrations by their start and end versions, so a
                // file at version 5 runs 5→6 through 10→11 in turn.
                val database = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    dbName
                ).addMigrations(MIGRATION_1_2)
                    .addMigrations(MIGRATION_2_3)
                    .addMigrations(getMigration3To4())
                    .addMigrations(getMigration4To5())
                    .addMigrations(getMigration5To6())
                    .addMigrations(getMigration6To7())
                    .addMigrations(getMigration7To8())
                    .addMigrations(getMigration8To9())
                    .addMigrations(getMigration9To10())
                    .addMigrations(getMigration10To11())
                    .build()
                // Cached until closeDatabases runs; later calls for this file return this
                // instance without rebuilding.
                databases[dbName] = database
                database
            }
        }

        private val MIGRATION_1_2: Migration1To2 = Migration1To2()

        private val MIGRATION_2_3: Migration2To3 = Migration2To3()

        /**
         * IF NOT EXISTS lets this statement run without error when the notes table is already
         * there. The columns, nullability and the synced default must match what Room expects from
         * NoteEntity, because Room checks the table after migrating.
         */
        private val MIGRATION_3_4: DatabaseMigration = object : DatabaseMigration(3, 4) {
            override fun migrate(db: SqlDatabase) {
                db.execSql(
                    """
                    CREATE TABLE IF NOT EXISTS `notes` (
                        `id` TEXT NOT NULL PRIMARY KEY,
                        `note_id` TEXT NOT NULL,
                        `book_id` TEXT NOT NULL,
                        `complete_cfi` TEXT NOT NULL,
                        `original_text` TEXT NOT NULL,
                        `chapter` TEXT,
                        `type` INTEGER NOT NULL,
                        `note` TEXT,
                        `status` INTEGER NOT NULL,
                        `synced` INTEGER NOT NULL DEFAULT 0,
                        `created_at` INTEGER NOT NULL,
                        `updated_at` INTEGER NOT NULL
                    )
                """.trimIndent()
                )
            }
        }

        fun getMigration3To4(): DatabaseMigration = MIGRATION_3_4


        /**
         * Both tables are created in one migration, so a file at version 4 gains both before
         * reaching 5. The session table's name and columns agree with the constants in
         * AiConversationSessionEntity's companion.
         */
        private val MIGRATION_4_5: DatabaseMigration = object : DatabaseMigration(4, 5) {
            override fun migrate(db: SqlDatabase) {
                db.execSql(
                    """
                        CREATE TABLE IF NOT EXISTS `conversations` (
                            `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                            `book_id` TEXT NOT NULL,
                            `session_id` TEXT,
                            `sequence_id` TEXT,
                            `content` TEXT NOT NULL,
                            `message_type` TEXT NOT NULL,
                            `created_at` INTEGER NOT NULL,
                            `reference` TEXT
                        )
                    """.trimIndent()
                )
                // Session rows are keyed by the text session_id, while the conversations table
                // above uses an autoincrement integer id.
                db.execSql(
                    """
                        CREATE TABLE IF NOT EXISTS `ai_conversations_session` (
                            `session_id` TEXT NOT NULL PRIMARY KEY,
                            `book_id` TEXT NOT NULL,
                            `session_name` TEXT NOT NULL,
                            `create_time` INTEGER NOT NULL
                        )
                    """.trimIndent()
                )
            }
        }

        fun getMigration4To5(): DatabaseMigration = MIGRATION_4_5

        private val MIGRATION_5_6: DatabaseMigration = object : DatabaseMigration(5, 6) {
            override fun migrate(db: SqlDatabase) {
                // SQLite refuses to add a NOT NULL column to a table that already has rows unless
                // the column has a non-null default, which is why DEFAULT 0 is present.
                db.execSql("ALTER TABLE books ADD COLUMN order_time INTEGER NOT NULL DEFAULT 0")
                // Back-fills existing rows, so a book with updated_at 1700 gets order_time 1700
                // instead of 0. Rows inserted later keep 0 unless they set the column themselves.
                db.execSql("UPDATE books SET order_time = updated_at")
            }
        }

        fun getMigration5To6(): DatabaseMigration = MIGRATION_5_6

        private val MIGRATION_6_7: DatabaseMigration = object : DatabaseMigration(6, 7) {
            override fun migrate(db: SqlDatabase) {
                // A nullable column, so rows that already exist get NULL and need no back-fill.
                db.execSql("ALTER TABLE books ADD COLUMN source_book_url TEXT")
            }
        }

        fun getMigration6To7(): DatabaseMigration = MIGRATION_6_7

        private val MIGRATION_7_8: DatabaseMigration = object : DatabaseMigration(7, 8) {
            override fun migrate(db: SqlDatabase) {
                db.execSql("ALTER TABLE books ADD COLUMN tts_progress TEXT")
            }
        }

        fun getMigration7To8(): DatabaseMigration = MIGRATION_7_8

        private val MIGRATION_8_9: DatabaseMigration = object : DatabaseMigration(8, 9) {
            override fun migrate(db: SqlDatabase) {
                db.execSql("ALTER TABLE books ADD COLUMN submitted_file_name TEXT")
            }
        }

        fun getMigration8To9(): DatabaseMigration = MIGRATION_8_9

        private val MIGRATION_9_10: DatabaseMigration = object : DatabaseMigration(9, 10) {
            override fun migrate(db: SqlDatabase) {
                // Unlike the notes table, every column except voice_id accepts NULL, including
                // status and the timestamps.
                db.execSql(
                    """
                        CREATE TABLE IF NOT EXISTS clone_voice (
                            voice_id TEXT NOT NULL PRIMARY KEY,
                            tts_id TEXT,
                            title TEXT,
                            portrait TEXT,
                            demo_audio_list TEXT,
                            lang TEXT,
                            status INTEGER,
                            created_at INTEGER,
                            updated_at INTEGER
                        )
                    """.trimIndent()
                )
            }
        }

        fun getMigration9To10(): DatabaseMigration = MIGRATION_9_10

        private val MIGRATION_10_11: DatabaseMigration = object : DatabaseMigration(10, 11) {
            override fun migrate(database: SqlDatabase) {
                database.execSql("ALTER TABLE books ADD COLUMN source_pdb_id TEXT")
            }
        }

        fun getMigration10To11(): DatabaseMigration = MIGRATION_10_11

        /**
         * Instances closed here must not be used afterwards. Callers get new ones by calling
         * getOrCreate again.
         */
        fun closeDatabases() {
            LogUtil.log("AppDatabase", "closeDatabase")
            databases.forEach { (_, db) -> db.close() }
            databases.clear()
        }
    }

    /**
     * 添加 s3_id 与 third_party_book_url_md5 列
     */
    class Migration1To2 : DatabaseMigration(1, 2) {
        /**
         * Both columns are nullable TEXT, so existing books get NULL in each.
         */
        override fun migrate(db: SqlDatabase) {
            db.execSql("ALTER TABLE books ADD COLUMN s3_id TEXT")
            db.execSql("ALTER TABLE books ADD COLUMN third_party_book_url_md5 TEXT")
        }
    }

    /**
     * 添加 book_source 列
     */
    class Migration2To3 : DatabaseMigration(2, 3) {
        override fun migrate(db: SqlDatabase) {
            // 添加 book_source 列
            db.execSql("ALTER TABLE books ADD COLUMN book_source TEXT")

            // 为现有记录设置默认的 book_source 值
            val defaultBookSource = """{"sourceId":"unknown_source","sourceName":"Unknown Source"}"""
            // The JSON is inlined into a single-quoted SQL literal, so it must contain no single
            // quote. Every existing book receives the same unknown-source value.
            db.execSql("UPDATE books SET book_source = '$defaultBookSource'")
        }
    }
}
