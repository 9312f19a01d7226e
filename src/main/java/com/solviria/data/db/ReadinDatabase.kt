/*
 * Defines the app's Room database, which keeps one SQLite file per environment and user ID, and
 * the schema changes that bring older files up to version 20. Callers get an instance through
 * getDatabase. It reuses a cached instance for the user ID or builds one under the companion lock
 * with the full chain of migrations. When an older file is opened, Room applies the migrations in
 * order from the file's stored version. closeDatabase takes the same lock, drops the cached entry
 * and closes it, so the next getDatabase call for that user opens the file again.
 */
package com.solviria.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.log.ReaderLogger
import com.solviria.app.core.env.Environment
import com.solviria.app.reader.data.multirole.db.dao.MultiRoleBookSelectionDao
import com.solviria.app.reader.data.multirole.db.dao.MultiRoleBookStateDao
import com.solviria.app.reader.data.multirole.db.dao.MultiRolePlanDetailDao
import com.solviria.app.reader.data.multirole.db.dao.MultiRolePlanSummaryDao
import app.cache.db.AiConversationSessionDao
import app.cache.db.BookDao
import app.cache.db.BookmarkDao
import app.cache.db.ConversationDao
import app.cache.db.GuestReadingDailyStatDao
import app.cache.db.RaldeVanChapterCacheDao
import app.cache.db.RaldeVanStateDao
import app.cache.db.RaldeVanTocEntryDao
import app.cache.db.LibraryGroupDao
import app.cache.db.NoteDao
import app.cache.db.ReadingFinishedPendingRecordDao
import app.cache.db.ReadingIntervalRecordDao
import app.readerstate.ConversationDao as ReaderBookStateDao
import valnetro.db.CloneVoiceDao
import valnetro.model.CloneVoiceEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookSelectionEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookStateEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanDetailEntity
import com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanSummaryEntity
import com.solviria.data.db.entity.AiConversationSessionEntity
import com.solviria.data.db.entity.BookEntity
import com.solviria.data.db.entity.BookmarkEntity
import com.solviria.data.db.entity.ConversationEntity
import com.solviria.data.db.entity.GuestReadingDailyStatEntity
import com.solviria.data.db.entity.LibraryGroupEntity
import com.solviria.data.db.entity.NoteEntity
import com.solviria.data.db.entity.ReadingFinishedPendingRecordEntity
import com.solviria.data.db.entity.ReadingIntervalRecordEntity
import reader.entity.ReaderBookStateEntity
import com.solviria.data.model.book.BookSyncState
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * The entity list and version must agree with the migrations. After migrating, Room checks the
 * resulting tables against these entities, so adding an entity or column means raising version and
 * adding a Migration whose end version equals it. Here the last migration is 19 to 20.
 */
@Database(
    entities = [
        BookEntity::class,
        MultiRoleBookStateEntity::class,
        MultiRoleBookSelectionEntity::class,
        MultiRolePlanSummaryEntity::class,
        MultiRolePlanDetailEntity::class,
        ReaderBookStateEntity::class,
        NoteEntity::class,
        ConversationEntity::class,
        AiConversationSessionEntity::class,
        CloneVoiceEntity::class,
        LibraryGroupEntity::class,
        ReadingIntervalRecordEntity::class,
        GuestReadingDailyStatEntity::class,
        ReadingFinishedPendingRecordEntity::class,
        BookmarkEntity::class,
        com.solviria.data.db.entity.RaldeVanStateEntity::class,
        com.solviria.data.db.entity.RaldeVanTocEntryEntity::class,
        com.solviria.data.db.entity.RaldeVanChapterCacheEntity::class,
    ],
    version = 20
)
/**
 * Room generates the concrete subclass. Each abstract getter returns the DAO for one area of the
 * schema, and instances come only from getDatabase.
 */
abstract class ReadinDatabase : RoomDatabase() {
    abstract fun getBookDao(): BookDao
    abstract fun getMultiRoleBookStateDao(): MultiRoleBookStateDao
    abstract fun getMultiRoleBookSelectionDao(): MultiRoleBookSelectionDao
    abstract fun getMultiRolePlanSummaryDao(): MultiRolePlanSummaryDao
    abstract fun getMultiRolePlanDetailCacheDao(): MultiRolePlanDetailDao
    /**
     * ReaderBookStateDao is an import alias for app.readerstate.ConversationDao. It is a different
     * type from the app.cache.db.ConversationDao returned by getConversationDao below.
     */
    abstract fun getReaderBookStateDao(): ReaderBookStateDao
    abstract fun getNoteDao(): NoteDao
    abstract fun getConversationDao(): ConversationDao
    abstract fun getAiSessionDao(): AiConversationSessionDao
    abstract fun getCloneVoiceDao(): CloneVoiceDao
    abstract fun getLibraryGroupDao(): LibraryGroupDao

    abstract fun getReadingIntervalDao(): app.cache.db.ReadingIntervalRecordDao

    abstract fun getGuestReadingDailyStatDao(): app.cache.db.GuestReadingDailyStatDao

    abstract fun getFinishedPendingDao(): app.cache.db.ReadingFinishedPendingRecordDao
    abstract fun getBookmarkDao(): app.cache.db.BookmarkDao
    abstract fun getRaldeVanStateDao(): app.cache.db.RaldeVanStateDao
    abstract fun getRaldeVanTocEntryDao(): app.cache.db.RaldeVanTocEntryDao
    abstract fun getRaldeVanChapterCacheDao(): app.cache.db.RaldeVanChapterCacheDao

    companion object {
        /**
         * The map is keyed by user ID alone. A later getDatabase call with the same userId
         * therefore returns the cached instance, whatever Environment it passes. Lookups outside
         * the lock rely on ConcurrentHashMap.
         */
        @Volatile
        private var instances: MutableMap<String, ReadinDatabase> = ConcurrentHashMap()

        /**
         * Both columns are nullable, so existing book rows get NULL in them.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE books ADD COLUMN s3_id TEXT")
                db.execSQL("ALTER TABLE books ADD COLUMN third_party_book_url_md5 TEXT")
            }
        }

        /**
         * Adds book_source, then fills every existing row with one fixed JSON object naming an
         * unknown source. Older books never keep a NULL here.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE books ADD COLUMN book_source TEXT")
                db.execSQL("UPDATE books SET book_source = '{\"sourceId\":\"unknown_source\",\"sourceName\":\"Unknown Source\"}'")
            }
        }

        /**
         * IF NOT EXISTS lets the statement succeed even if a notes table is already present.
         * synced defaults to 0 for any insert that omits it.
         */
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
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

        /**
         * Creates two tables in one migration. Both link to books only through a plain book_id
         * text column, with no foreign key. Renaming a book therefore needs its own UPDATE on
         * these tables, as MIGRATION_14_15 does.
         */
        private val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // create conversations & ai_conversations_session
                database.execSQL("""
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
            """.trimIndent())
                // session_id is the primary key here, while conversations.session_id is a nullable
                // column with no constraint pointing at it.
                database.execSQL("""
                CREATE TABLE IF NOT EXISTS `ai_conversations_session` (
                    `session_id` TEXT NOT NULL PRIMARY KEY,
                    `book_id` TEXT NOT NULL,
                    `session_name` TEXT NOT NULL,
                    `create_time` INTEGER NOT NULL
                )
            """.trimIndent())
            }
        }

        /**
         * SQLite requires a default for a NOT NULL column added by ALTER TABLE, hence DEFAULT 0.
         */
        private val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE books ADD COLUMN order_time INTEGER NOT NULL DEFAULT 0")
                // Copies updated_at so existing books keep their relative order. A book updated at
                // 1700 gets order_time 1700 instead of every row sharing 0.
                database.execSQL("UPDATE books SET order_time = updated_at")
            }
        }

        /**
         * Adds one nullable column, and existing rows read NULL.
         */
        private val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE books ADD COLUMN source_book_url TEXT")
            }
        }

        /**
         * Adds one nullable column, and existing rows read NULL.
         */
        private val MIGRATION_7_8 = object : Migration(7, 8) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE books ADD COLUMN tts_progress TEXT")
            }
        }

        /**
         * Adds one nullable column, and existing rows read NULL.
         */
        private val MIGRATION_8_9 = object : Migration(8, 9) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE books ADD COLUMN submitted_file_name TEXT")
            }
        }

        /**
         * Only voice_id is NOT NULL. Every other column, including status and the timestamps, may
         * be NULL in rows written to this table.
         */
        private val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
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

        /**
         * Adds one nullable column, and existing rows read NULL.
         */
        private val MIGRATION_10_11 = object : Migration(10, 11) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE books ADD COLUMN source_pdb_id TEXT")
            }
        }

        /**
         * Both new columns are NOT NULL with defaults, as SQLite requires for ALTER TABLE ADD
         * COLUMN. Every existing conversation row starts with rag_state 'OFF' and vote_status 0.
         */
        private val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // 新增 rag_state 字段
                database.execSQL(
                    "ALTER TABLE conversations ADD COLUMN rag_state TEXT NOT NULL DEFAULT 'OFF'"
                )

                // 新增 vote_status 字段
                database.execSQL(
                    "ALTER TABLE conversations \n" +
                            "ADD COLUMN vote_status INTEGER NOT NULL DEFAULT 0"
                )
            }
        }

        /**
         * Each statement sits in its own try block. A failure is logged and swallowed, the other
         * step still runs, and migrate returns normally, so Room moves the file to version 13
         * either way.
         */
        private val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // 使用CREATE_SQL创建表
                try {
                    // The table definition comes from LibraryGroupEntity.CREATE_SQL, so its
                    // columns are whatever that constant holds.
                    database.execSQL(LibraryGroupEntity.CREATE_SQL)
                }catch (e:Exception){
                    ReaderLogger.error("ReadinDatabase", "MIGRATION_12_13:exception!", e)
                }
                
                // Runs even if the table creation above threw. Existing books get a NULL group_id.
                try{
                    // 在books表中添加group_id字段
                    database.execSQL("ALTER TABLE books ADD COLUMN group_id INTEGER")
                }catch (e:Exception){
                    ReaderLogger.error("ReadinDatabase", "MIGRATION_12_13:exception2!", e)
                }
            }
        }
        
        /**
         * Books and library_groups are handled in separate try blocks. Within one block, a failure
         * of the pinned ALTER skips the pin_time ALTER for that table, while the other table's
         * block still runs.
         */
        private val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("ALTER TABLE books ADD COLUMN pinned INTEGER NOT NULL DEFAULT 0")
                    database.execSQL("ALTER TABLE books ADD COLUMN pin_time INTEGER NOT NULL DEFAULT 0")
                } catch (e: Exception) {
                    ReaderLogger.error("ReadinDatabase", "MIGRATION_13_14:book pin migration exception!", e)
                }

                try {
                    // This block needs library_groups to exist. If MIGRATION_12_13 swallowed its
                    // creation error, these ALTERs throw and only the log entry remains.
                    database.execSQL("ALTER TABLE library_groups ADD COLUMN pinned INTEGER NOT NULL DEFAULT 0")
                    database.execSQL("ALTER TABLE library_groups ADD COLUMN pin_time INTEGER NOT NULL DEFAULT 0")
                } catch (e: Exception) {
                    ReaderLogger.error("ReadinDatabase", "MIGRATION_13_14:group pin migration exception!", e)
                }
            }
        }

        /**
         * The order of steps matters. The three new tables come first, then book_sync_state is
         * added, and only then can the loop write book_sync_state values. Books are rekeyed before
         * notes, so note rows already carry the new book IDs when their own IDs are rewritten.
         */
        private val MIGRATION_14_15 = object : Migration(14, 15) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // 1. 新建表结构
                database.execSQL("CREATE TABLE IF NOT EXISTS `reading_interval_record` (\n" +
                        "    `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,\n" +
                        "    `bookId` TEXT NOT NULL,\n" +
                        "    `startTime` INTEGER NOT NULL,\n" +
                        "    `endTime` INTEGER NOT NULL,\n" +
                        "    `status` INTEGER NOT NULL\n" +
                        ")")
                database.execSQL("CREATE TABLE IF NOT EXISTS `guest_reading_daily_stat` (\n" +
                        "    `day` TEXT NOT NULL PRIMARY KEY,\n" +
                        "    `readingTime` INTEGER NOT NULL,\n" +
                        "    `targetReadingTime` INTEGER NOT NULL,\n" +
                        "    `readingBooks` TEXT NOT NULL,\n" +
                        "    `finishedBooks` TEXT NOT NULL,\n" +
                        "    `questions` TEXT NOT NULL,\n" +
                        "    `notes` TEXT NOT NULL\n" +
                        ")")
                // The composite primary key allows one row per book per day. A second insert for
                // the same day and bookId conflicts.
                database.execSQL("CREATE TABLE IF NOT EXISTS `reading_finished_pending_record` (\n" +
                        "    `day` TEXT NOT NULL,\n" +
                        "    `bookId` TEXT NOT NULL,\n" +
                        "    PRIMARY KEY(`day`, `bookId`)\n" +
                        ")")

                // 2. 为 books 表添加 book_sync_state 列
                database.execSQL("ALTER TABLE books ADD COLUMN book_sync_state INTEGER NOT NULL DEFAULT ${BookSyncState.LOCAL_PENDING.value}")

                // 3. 遍历 books 根据 book_id 赋值 book_sync_state 并处理本地书籍
                database.query("SELECT book_id FROM books").use { cursor ->
                    while (cursor.moveToNext()) {
                        // Reads the single selected column, book_id, from the current row.
                        val bookId = cursor.getString(0)
                        // A book whose ID starts with "native_" gets a fresh random UUID and the
                        // LOCAL_PENDING state. For example, "native_42" becomes a new UUID, and
                        // rows in notes, conversations and ai_conversations_session that had
                        // book_id "native_42" are moved to it.
                        if (bookId.startsWith("native_")) {
                            val newBookId = UUID.randomUUID().toString()
                            // The WHERE clause matches the old ID, so this statement rewrites the
                            // book's key and its sync state together.
                            database.execSQL("UPDATE books SET book_id = ?, book_sync_state = ? WHERE book_id = ?", arrayOf(newBookId, BookSyncState.LOCAL_PENDING.value, bookId))

                            // 替换关联表中的 book_id
                            database.execSQL("UPDATE notes SET book_id = ? WHERE book_id = ?", arrayOf(newBookId, bookId))
                            // conversations and ai_conversations_session link to books only by
                            // this text column, so they must be rewritten here or they keep
                            // pointing at the old ID.
                            database.execSQL("UPDATE conversations SET book_id = ? WHERE book_id = ?", arrayOf(newBookId, bookId))
                            database.execSQL("UPDATE ai_conversations_session SET book_id = ? WHERE book_id = ?", arrayOf(newBookId, bookId))
                        } else {
                            // Every other book is marked SERVER_CONFIRMED, which overwrites the
                            // LOCAL_PENDING default the ALTER gave it.
                            database.execSQL("UPDATE books SET book_sync_state = ? WHERE book_id = ?", arrayOf(BookSyncState.SERVER_CONFIRMED.value, bookId))
                        }
                    }
                }

                // 4. 遍历 notes 处理本地笔记
                database.query("SELECT id, note_id FROM notes").use { cursor ->
                    while (cursor.moveToNext()) {
                        // Column 0 is id, the current primary key of the note row.
                        val oldId = cursor.getString(0)
                        // A null note_id is treated as empty, which sends the row to the
                        // random-UUID branch below.
                        val oldNoteId = cursor.getString(1) ?: ""
                        // The new primary key becomes the note's note_id when there is one. With
                        // id "a" and note_id "n1", the row's id becomes "n1". With an empty
                        // note_id, it gets a random UUID.
                        val newId = if (oldNoteId.isNotEmpty()) oldNoteId else UUID.randomUUID().toString()

                        // Rows whose id already equals note_id are left untouched.
                        if (oldId != newId) {
                            // id is the primary key, so newId must not already belong to another
                            // note row for this UPDATE to succeed.
                            database.execSQL("UPDATE notes SET id = ? WHERE id = ?", arrayOf(newId, oldId))
                        }
                    }
                }
            }
        }

        /**
         * Creates four multi-role tables and reader_book_state. The two plan caches use (book_id,
         * plan_id) as a composite key, so each plan is stored at most once per book.
         */
        private val MIGRATION_15_16 = object : Migration(15, 16) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS multi_role_book_state (\n" +
                        "    book_id TEXT NOT NULL PRIMARY KEY,\n" +
                        "    content_resource_id TEXT,\n" +
                        "    lang TEXT,\n" +
                        "    shared_parse_status TEXT NOT NULL,\n" +
                        "    progress_percent INTEGER,\n" +
                        "    estimated_remaining_seconds INTEGER,\n" +
                        "    position TEXT,\n" +
                        "    chapter_id TEXT,\n" +
                        "    updated_at INTEGER NOT NULL\n" +
                        ")")
                database.execSQL("CREATE TABLE IF NOT EXISTS multi_role_book_selection (\n" +
                        "    book_id TEXT NOT NULL PRIMARY KEY,\n" +
                        "    selected_type TEXT NOT NULL,\n" +
                        "    selected_id TEXT NOT NULL,\n" +
                        "    updated_at INTEGER NOT NULL\n" +
                        ")")
                database.execSQL("CREATE TABLE IF NOT EXISTS multi_role_plan_summary_cache (\n" +
                        "    book_id TEXT NOT NULL,\n" +
                        "    content_resource_id TEXT NOT NULL,\n" +
                        "    plan_id TEXT NOT NULL,\n" +
                        "    plan_type TEXT NOT NULL,\n" +
                        "    name TEXT NOT NULL,\n" +
                        "    preview_scripts_json TEXT NOT NULL,\n" +
                        "    sort_order INTEGER NOT NULL,\n" +
                        "    updated_at INTEGER NOT NULL,\n" +
                        "    PRIMARY KEY(book_id, plan_id)\n" +
                        ")")
                database.execSQL("CREATE TABLE IF NOT EXISTS multi_role_plan_detail_cache (\n" +
                        "    book_id TEXT NOT NULL,\n" +
                        "    plan_id TEXT NOT NULL,\n" +
                        "    plan_type TEXT NOT NULL,\n" +
                        "    content_resource_id TEXT NOT NULL,\n" +
                        "    role_groups_json TEXT NOT NULL,\n" +
                        "    updated_at INTEGER NOT NULL,\n" +
                        "    PRIMARY KEY(book_id, plan_id)\n" +
                        ")")
                // is_novel may be NULL, while novel_judge_rule_version and both timestamps must
                // always be set.
                database.execSQL("CREATE TABLE IF NOT EXISTS reader_book_state (\n" +
                        "    book_id TEXT NOT NULL PRIMARY KEY,\n" +
                        "    is_novel INTEGER,\n" +
                        "    novel_judge_rule_version INTEGER NOT NULL,\n" +
                        "    created_at INTEGER NOT NULL,\n" +
                        "    updated_at INTEGER NOT NULL\n" +
                        ")")
            }
        }

        /**
         * client_operation_time defaults to 0 when omitted. sync_state has no default, so every
         * insert must supply it.
         */
        private val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (\n" +
                        "    `id` TEXT NOT NULL PRIMARY KEY,\n" +
                        "    `book_id` TEXT NOT NULL,\n" +
                        "    `book_type` TEXT NOT NULL,\n" +
                        "    `chapter` TEXT NOT NULL,\n" +
                        "    `cfi` TEXT,\n" +
                        "    `chapter_cfi_path` TEXT,\n" +
                        "    `page` INTEGER,\n" +
                        "    `char_index` INTEGER,\n" +
                        "    `chapter_index` INTEGER,\n" +
                        "    `char_offset_in_chapter` INTEGER,\n" +
                        "    `length` INTEGER,\n" +
                        "    `content` TEXT,\n" +
                        "    `content_before` TEXT,\n" +
                        "    `content_after` TEXT,\n" +
                        "    `client_operation_time` INTEGER NOT NULL DEFAULT 0,\n" +
                        "    `sync_state` INTEGER NOT NULL\n" +
                        ")")
            }
        }

        /**
         * Creates three html_book tables and their indexes. The index names follow Room's
         * index_<table>_<columns> pattern, which the schema check after migrating compares against
         * the entity definitions.
         */
        private val MIGRATION_17_18 = object : Migration(17, 18) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `html_book_state` (\n" +
                        "    `book_id` TEXT NOT NULL,\n" +
                        "    `book_source_id` TEXT NOT NULL,\n" +
                        "    `site_code` TEXT,\n" +
                        "    `toc_url` TEXT,\n" +
                        "    `first_chapter_url` TEXT,\n" +
                        "    `current_chapter_url` TEXT,\n" +
                        "    `current_chapter_title` TEXT,\n" +
                        "    `suggest_json` TEXT,\n" +
                        "    `suggest_fingerprint` TEXT,\n" +
                        "    `tts_locator` TEXT,\n" +
                        "    `player_status` INTEGER NOT NULL,\n" +
                        "    `online_status` TEXT,\n" +
                        "    `last_read_at` INTEGER NOT NULL,\n" +
                        "    `toc_updated_at` INTEGER NOT NULL,\n" +
                        "    `chapter_cache_updated_at` INTEGER NOT NULL,\n" +
                        "    `tts_updated_at` INTEGER NOT NULL,\n" +
                        "    `updated_at` INTEGER NOT NULL,\n" +
                        "    PRIMARY KEY(`book_id`)\n" +
                        ")",
                )
                // The unique index allows at most one state row per book_source_id, in addition to
                // the book_id primary key.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_html_book_state_book_source_id` ON `html_book_state` (`book_source_id`)")
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `html_book_toc_entry` (\n" +
                        "    `book_id` TEXT NOT NULL,\n" +
                        "    `chapter_url` TEXT NOT NULL,\n" +
                        "    `chapter_index` INTEGER NOT NULL,\n" +
                        "    `chapter_title` TEXT NOT NULL,\n" +
                        "    PRIMARY KEY(`book_id`, `chapter_url`)\n" +
                        ")",
                )
                // The primary key is (book_id, chapter_url). This unique index also makes each
                // chapter_index appear at most once per book, so two URLs cannot share one
                // position.
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_html_book_toc_entry_book_id_chapter_index` ON `html_book_toc_entry` (`book_id`, `chapter_index`)")
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `html_book_chapter_cache` (\n" +
                        "    `book_id` TEXT NOT NULL,\n" +
                        "    `chapter_url` TEXT NOT NULL,\n" +
                        "    `chapter_title` TEXT NOT NULL,\n" +
                        "    `payload_json` TEXT NOT NULL,\n" +
                        "    `payload_schema_version` INTEGER NOT NULL,\n" +
                        "    `suggest_fingerprint` TEXT,\n" +
                        "    `text_length` INTEGER NOT NULL,\n" +
                        "    `cached_at` INTEGER NOT NULL,\n" +
                        "    `last_access_at` INTEGER NOT NULL,\n" +
                        "    PRIMARY KEY(`book_id`, `chapter_url`)\n" +
                        ")",
                )
                // A non-unique index. It lets queries that filter by book_id and filter or sort on
                // last_access_at use the index instead of scanning the table.
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_html_book_chapter_cache_book_id_last_access_at` ON `html_book_chapter_cache` (`book_id`, `last_access_at`)")
            }
        }

        // Adds locator_json to notes and library/language to html_book_state; existing rows keep NULL.
        private val MIGRATION_18_19 = object : Migration(18, 19) {
            // The html_book_state ALTERs depend on MIGRATION_17_18 having created that table,
            // which Room's ordered chain guarantees for files starting below 18.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE `notes` ADD COLUMN `locator_json` TEXT")
                database.execSQL("ALTER TABLE `html_book_state` ADD COLUMN `library` TEXT")
                database.execSQL("ALTER TABLE `html_book_state` ADD COLUMN `language` TEXT")
            }
        }

        /**
         * Adds one nullable column to books, and existing rows read NULL.
         */
        private val MIGRATION_19_20 = object : Migration(19, 20) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE books ADD COLUMN specified_lang TEXT")
            }
        }

        /**
         * A null or empty userId returns at once. An unknown userId makes remove return null, so
         * nothing is closed.
         */
        fun closeDatabase(userId: String?) {
            if(userId.isNullOrEmpty()){
                return
            }
            // Uses the same lock as the build path in getDatabase, so closing and creating an
            // instance for a user cannot interleave. The entry is removed before close, so no
            // later lookup hands out the closed instance.
            synchronized(this) {
                ReaderLogger.debug("ReadinDatabase", "closeDatabase: userId=$userId")
                val oldInstance = instances.remove(userId)
                oldInstance?.close()
            }
        }

        /**
         * Checks the cache first without the lock, then again under the lock. Two threads racing
         * for the same user therefore build only one instance. An example file name is
         * "readin_prod_u1.db" for env.value "prod" and userId "u1".
         */
        fun getDatabase(context: Context, env: Environment, userId: String): ReadinDatabase {
            return instances[userId] ?: synchronized(this) {
                instances[userId] ?: run {
                    val dbName = "readin_${env.value}_${userId}.db"
                    ReaderLogger.debug("ReadinDatabase", "get dbname=$dbName")
                    // Uses the application context so the cached instance does not hold on to a
                    // shorter-lived Context. Room picks the path from the file's stored version to
                    // 20 from this list. No fallback is configured, so a version with no path
                    // makes opening the database fail.
                    val instance = Room.databaseBuilder(
                        context.applicationContext,
                        ReadinDatabase::class.java,
                        dbName
                    ).addMigrations(
                        MIGRATION_1_2,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_8,
                        MIGRATION_8_9,
                        MIGRATION_9_10,
                        MIGRATION_10_11,
                        MIGRATION_11_12,
                        MIGRATION_12_13,
                        MIGRATION_13_14,
                        MIGRATION_14_15,
                        MIGRATION_15_16,
                        MIGRATION_16_17,
                        MIGRATION_17_18,
                        MIGRATION_18_19,
                        MIGRATION_19_20,
                    ).build()
                    // The instance is stored while the lock is still held, so the next caller
                    // finds it in the cache instead of building another.
                    instances[userId] = instance
                    instance
                }
            }
        }
    }
}
