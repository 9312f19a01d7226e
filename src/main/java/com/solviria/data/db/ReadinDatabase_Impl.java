/*
 * Backs the abstract ReadinDatabase with a concrete Room database of eighteen tables. These hold
 * books, notes, bookmarks, AI conversations, cloned voices, library groups, reading statistics,
 * multi-role plans, reader book state and the html_book_* tables. createOpenHelper gives
 * RoomOpenHelper a delegate that creates, drops and validates those tables at schema version 20
 * and forwards lifecycle events to the registered callbacks. createInvalidationTracker watches the
 * same table names. Each DAO getter builds its implementation lazily, once, around this database
 * instance. clearAllTables empties every table in one transaction and then compacts the file, and
 * getRequiredTypeConverters tells Room which converters each DAO implementation needs.
 */
package com.solviria.data.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.solviria.app.reader.data.multirole.db.dao.MultiRoleBookSelectionDao;
import com.solviria.app.reader.data.multirole.db.dao.MultiRoleBookSelectionDaoImpl;
import com.solviria.app.reader.data.multirole.db.dao.MultiRoleBookStateDao;
import com.solviria.app.reader.data.multirole.db.dao.MultiRoleBookStateDaoImpl;
import com.solviria.app.reader.data.multirole.db.dao.MultiRolePlanDetailDao;
import com.solviria.app.reader.data.multirole.db.dao.MultiRolePlanDetailDaoImpl;
import com.solviria.app.reader.data.multirole.db.dao.MultiRolePlanSummaryDao;
import com.solviria.app.reader.data.multirole.db.dao.MultiRolePlanSummaryDaoImpl;

import app.cache.db.AiConversationSessionDao;
import app.cache.db.BookDao;
import app.cache.db.BookDaoImpl;
import app.cache.db.BookmarkDao;
import app.cache.db.BookmarkDao_Impl;
import app.cache.db.ConversationDao;
import dao.ConversationDaoImpl;
import app.cache.db.GuestReadingDailyStatDao;
import app.cache.db.GuestReadingDailyStatDaoImpl;
import app.cache.db.RaldeVanChapterCacheDao;
import dao.RaldeVanChapterCacheDaoImpl;
import app.cache.db.RaldeVanStateDao;
import dao.RaldeVanStateDaoImpl;
import dao.RaldeVanTocDaoImpl;
import app.cache.db.RaldeVanTocEntryDao;
import app.cache.db.LibraryGroupDao;
import app.cache.db.LibraryGroupDaoImpl;
import app.cache.db.NoteDao;
import app.cache.db.NoteDaoImpl;
import app.cache.db.ReadingFinishedPendingRecordDao;
import app.cache.db.ReadingFinishedPendingRecordDaoImpl;
import app.cache.db.ReadingIntervalRecordDao;
import app.cache.db.ReadingIntervalRecordDaoImpl;
import app.cache.db.SessionDaoImpl;
import app.readerstate.ReaderBookStateDaoImpl;
import valnetro.db.CloneVoiceDao;
import valnetro.db.CloneVoiceDaoImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every table name appears in five places in this class: createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables. Adding, renaming or removing a
 * table therefore means changing all five together, or opening, observing or clearing the database
 * goes out of step. Unchecked and deprecation warnings are silenced for the whole class.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ReadinDatabase_Impl extends ReadinDatabase {
  // Each DAO field starts null and is assigned at most once, by its getter. volatile lets the
  // unlocked first read in the getter see a fully built instance published by another thread, and
  // the double-checked locking in every getter relies on that.
  private volatile BookDao _bookDao;

  private volatile NoteDao _noteDao;

  private volatile BookmarkDao _bookmarkDao;

  // Typed as app.cache.db.ConversationDao and filled with a ConversationDaoImpl. The unrelated
  // app.readerstate.ConversationDao further down shares only the simple name.
  private volatile ConversationDao _conversationDao;

  private volatile AiConversationSessionDao _aiConversationSessionDao;

  // Holds a CloneVoiceDaoImpl from the valnetro.db package; its table, clone_voice, is created,
  // validated, tracked and cleared together with all the others.
  private volatile CloneVoiceDao _cloneVoiceDao;

  private volatile LibraryGroupDao _libraryGroupDao;

  private volatile ReadingIntervalRecordDao _readingIntervalRecordDao;

  private volatile GuestReadingDailyStatDao _guestReadingDailyStatDao;

  private volatile ReadingFinishedPendingRecordDao _readingFinishedPendingRecordDao;

  private volatile MultiRoleBookStateDao _multiRoleBookStateDao;

  private volatile MultiRoleBookSelectionDao _multiRoleBookSelectionDao;

  private volatile MultiRolePlanSummaryDao _multiRolePlanSummaryDao;

  private volatile MultiRolePlanDetailDao _multiRolePlanDetailDao;

  // Declared with the app.readerstate.ConversationDao type, not the app.cache.db type used by
  // _conversationDao. getReaderBookStateDao fills it with a ReaderBookStateDaoImpl, and
  // getRequiredTypeConverters keys that implementation's converters under this same
  // app.readerstate type.
  private volatile app.readerstate.ConversationDao _readerBookStateDao;

  // The tables validated against the RaldeVan entity classes are named html_book_state,
  // html_book_toc_entry and html_book_chapter_cache. When tracing from these DAOs to SQL, search
  // by those table names rather than by the RaldeVan prefix.
  private volatile RaldeVanStateDao _raldeVanStateDao;

  private volatile RaldeVanTocEntryDao _raldeVanTocEntryDao;

  private volatile RaldeVanChapterCacheDao _raldeVanChapterCacheDao;

  // Builds the SQLite open helper behind every connection. The anonymous delegate supplies table
  // creation, destructive drop, lifecycle callbacks and schema validation, and RoomOpenHelper
  // picks which of them to run from the version and identity stored in the file.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // 20 is the schema version. If the file holds a lower version, RoomOpenHelper needs migrations
    // to reach 20. getAutoMigrations returns none, so only migrations added on the builder, or a
    // configured destructive fallback, can bridge the gap.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(20) {
      // Runs for a brand-new file, and again after a destructive drop. IF NOT EXISTS on every
      // statement keeps a rerun from failing on tables that are still there. Each column type and
      // NOT NULL flag here must match its TableInfo.Column entry in onValidateSchema exactly, or
      // the next open fails validation.
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // books keys on the text book_id and has 31 columns. group_id is its only nullable INTEGER
        // column. Every status, state, time and pin column is NOT NULL with no default, so an
        // insert that omits any of them fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS `books` (`book_id` TEXT NOT NULL, `title` TEXT NOT NULL, `author` TEXT, `cover` TEXT, `converted_book_url` TEXT, `source_book_url` TEXT, `source_file_type` TEXT NOT NULL, `source_file_path` TEXT, `source_file_md5` TEXT, `progress` TEXT, `reading_status` INTEGER NOT NULL, `last_read_at` INTEGER NOT NULL, `book_status` INTEGER NOT NULL, `deleted_at` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `order_time` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `pin_time` INTEGER NOT NULL, `local_file_path` TEXT, `import_state` INTEGER NOT NULL, `download_state` INTEGER NOT NULL, `s3_id` TEXT, `third_party_book_url_md5` TEXT, `book_source` TEXT, `tts_progress` TEXT, `submitted_file_name` TEXT, `source_pdb_id` TEXT, `group_id` INTEGER, `book_sync_state` INTEGER NOT NULL, `specified_lang` TEXT, PRIMARY KEY(`book_id`))");
        // notes keys on id, while note_id is a separate required column with no uniqueness rule,
        // so two rows may share a note_id. chapter, note and locator_json may be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `notes` (`id` TEXT NOT NULL, `note_id` TEXT NOT NULL, `book_id` TEXT NOT NULL, `complete_cfi` TEXT NOT NULL, `original_text` TEXT NOT NULL, `chapter` TEXT, `type` INTEGER NOT NULL, `note` TEXT, `status` INTEGER NOT NULL, `synced` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `locator_json` TEXT, PRIMARY KEY(`id`))");
        // Every locating column in bookmarks (cfi, chapter_cfi_path, page, char_index,
        // chapter_index, char_offset_in_chapter, length) is nullable, so any subset of them can be
        // stored for one row. chapter, book_type, client_operation_time and sync_state are
        // required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `bookmarks` (`id` TEXT NOT NULL, `book_id` TEXT NOT NULL, `book_type` TEXT NOT NULL, `chapter` TEXT NOT NULL, `cfi` TEXT, `chapter_cfi_path` TEXT, `page` INTEGER, `char_index` INTEGER, `chapter_index` INTEGER, `char_offset_in_chapter` INTEGER, `length` INTEGER, `content` TEXT, `content_before` TEXT, `content_after` TEXT, `client_operation_time` INTEGER NOT NULL, `sync_state` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // conversations uses an AUTOINCREMENT integer id, so SQLite assigns ids on insert and
        // never reuses the id of a deleted row. session_id is nullable, and no foreign key ties it
        // to ai_conversations_session.
        db.execSQL("CREATE TABLE IF NOT EXISTS `conversations` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `book_id` TEXT NOT NULL, `session_id` TEXT, `sequence_id` TEXT, `content` TEXT NOT NULL, `message_type` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `reference` TEXT, `rag_state` TEXT NOT NULL, `vote_status` INTEGER NOT NULL)");
        // One session row per session_id; book_id, session_name and create_time are all required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ai_conversations_session` (`session_id` TEXT NOT NULL, `book_id` TEXT NOT NULL, `session_name` TEXT NOT NULL, `create_time` INTEGER NOT NULL, PRIMARY KEY(`session_id`))");
        // clone_voice makes every column except voice_id nullable, including status and both
        // timestamps, so code reading this table has to cope with null integers.
        db.execSQL("CREATE TABLE IF NOT EXISTS `clone_voice` (`voice_id` TEXT NOT NULL, `tts_id` TEXT, `title` TEXT, `portrait` TEXT, `demo_audio_list` TEXT, `lang` TEXT, `status` INTEGER, `created_at` INTEGER, `updated_at` INTEGER, PRIMARY KEY(`voice_id`))");
        // group_id is a single INTEGER primary key, which SQLite uses as the rowid. No foreign key
        // links books.group_id to this table, so deleting a group leaves the books rows as they
        // are.
        db.execSQL("CREATE TABLE IF NOT EXISTS `library_groups` (`group_id` INTEGER NOT NULL, `name` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `pin_time` INTEGER NOT NULL, PRIMARY KEY(`group_id`))");
        // reading_interval_record uses camelCase column names (bookId, startTime, endTime), unlike
        // most tables here. Its AUTOINCREMENT id keeps interval ids rising even after rows are
        // deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `reading_interval_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookId` TEXT NOT NULL, `startTime` INTEGER NOT NULL, `endTime` INTEGER NOT NULL, `status` INTEGER NOT NULL)");
        // guest_reading_daily_stat holds one row per distinct day string. The four text columns
        // after the two reading times are all NOT NULL, so an empty value has to be written as
        // some string, never as null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `guest_reading_daily_stat` (`day` TEXT NOT NULL, `readingTime` INTEGER NOT NULL, `targetReadingTime` INTEGER NOT NULL, `readingBooks` TEXT NOT NULL, `finishedBooks` TEXT NOT NULL, `questions` TEXT NOT NULL, `notes` TEXT NOT NULL, PRIMARY KEY(`day`))");
        // This table has no columns besides its composite key (day, bookId), so a row only records
        // that the pair exists. Inserting the same day and book a second time violates the primary
        // key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `reading_finished_pending_record` (`day` TEXT NOT NULL, `bookId` TEXT NOT NULL, PRIMARY KEY(`day`, `bookId`))");
        // multi_role_book_state holds one row per book. shared_parse_status and updated_at are
        // required, while progress_percent, estimated_remaining_seconds, position and chapter_id
        // may all be null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `multi_role_book_state` (`book_id` TEXT NOT NULL, `content_resource_id` TEXT, `lang` TEXT, `shared_parse_status` TEXT NOT NULL, `progress_percent` INTEGER, `estimated_remaining_seconds` INTEGER, `position` TEXT, `chapter_id` TEXT, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`book_id`))");
        // Holds one selection per book: the selected type and id replace each other under the same
        // book_id key.
        db.execSQL("CREATE TABLE IF NOT EXISTS `multi_role_book_selection` (`book_id` TEXT NOT NULL, `selected_type` TEXT NOT NULL, `selected_id` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`book_id`))");
        // The summary and detail caches both key on (book_id, plan_id), so each plan appears at
        // most once per book in each cache. content_resource_id is required in both caches but
        // nullable in multi_role_book_state.
        db.execSQL("CREATE TABLE IF NOT EXISTS `multi_role_plan_summary_cache` (`book_id` TEXT NOT NULL, `content_resource_id` TEXT NOT NULL, `plan_id` TEXT NOT NULL, `plan_type` TEXT NOT NULL, `name` TEXT NOT NULL, `preview_scripts_json` TEXT NOT NULL, `sort_order` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`book_id`, `plan_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `multi_role_plan_detail_cache` (`book_id` TEXT NOT NULL, `plan_id` TEXT NOT NULL, `plan_type` TEXT NOT NULL, `content_resource_id` TEXT NOT NULL, `role_groups_json` TEXT NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`book_id`, `plan_id`))");
        // is_novel is a nullable INTEGER, so a stored null stays distinct from any stored number.
        // novel_judge_rule_version, created_at and updated_at are always required.
        db.execSQL("CREATE TABLE IF NOT EXISTS `reader_book_state` (`book_id` TEXT NOT NULL, `is_novel` INTEGER, `novel_judge_rule_version` INTEGER NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`book_id`))");
        // html_book_state keys on book_id. Of its many columns only book_source_id, player_status
        // and the five time columns are NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `html_book_state` (`book_id` TEXT NOT NULL, `book_source_id` TEXT NOT NULL, `site_code` TEXT, `library` TEXT, `language` TEXT, `toc_url` TEXT, `first_chapter_url` TEXT, `current_chapter_url` TEXT, `current_chapter_title` TEXT, `suggest_json` TEXT, `suggest_fingerprint` TEXT, `tts_locator` TEXT, `player_status` INTEGER NOT NULL, `online_status` TEXT, `last_read_at` INTEGER NOT NULL, `toc_updated_at` INTEGER NOT NULL, `chapter_cache_updated_at` INTEGER NOT NULL, `tts_updated_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`book_id`))");
        // Because this index is unique, two html_book_state rows can never share a book_source_id,
        // even under different book_id keys. An insert that repeats one violates the index.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_html_book_state_book_source_id` ON `html_book_state` (`book_source_id`)");
        // Table-of-contents rows key on (book_id, chapter_url). The unique index on the next line
        // adds (book_id, chapter_index), so within one book both the url and the position must be
        // unique: two urls stored at chapter_index 3 for the same book are rejected.
        db.execSQL("CREATE TABLE IF NOT EXISTS `html_book_toc_entry` (`book_id` TEXT NOT NULL, `chapter_url` TEXT NOT NULL, `chapter_index` INTEGER NOT NULL, `chapter_title` TEXT NOT NULL, PRIMARY KEY(`book_id`, `chapter_url`))");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_html_book_toc_entry_book_id_chapter_index` ON `html_book_toc_entry` (`book_id`, `chapter_index`)");
        // Chapter cache rows key on (book_id, chapter_url) and store the payload text with its
        // schema version, text length and two access times, all required except
        // suggest_fingerprint.
        db.execSQL("CREATE TABLE IF NOT EXISTS `html_book_chapter_cache` (`book_id` TEXT NOT NULL, `chapter_url` TEXT NOT NULL, `chapter_title` TEXT NOT NULL, `payload_json` TEXT NOT NULL, `payload_schema_version` INTEGER NOT NULL, `suggest_fingerprint` TEXT, `text_length` INTEGER NOT NULL, `cached_at` INTEGER NOT NULL, `last_access_at` INTEGER NOT NULL, PRIMARY KEY(`book_id`, `chapter_url`))");
        // A plain, non-unique index that lets SQLite read one book's cached chapters in
        // last_access_at order without scanning the whole table.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_html_book_chapter_cache_book_id_last_access_at` ON `html_book_chapter_cache` (`book_id`, `last_access_at`)");
        // room_master_table is created here but never dropped by dropAllTables. It holds the
        // identity hash that RoomOpenHelper checks against the identity hash passed to its
        // constructor below.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under the fixed id. The hash string written here
        // must stay identical to the constructor's identity hash, or an existing file fails the
        // identity check when opened.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7c24b7cd01c20f9d68b8aec65a12cf04')");
      }

      // Drops the eighteen data tables and leaves room_master_table in place, then notifies
      // callbacks. RoomOpenHelper calls this on a destructive migration and follows it with
      // createAllTables, so all user data is lost.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `books`");
        db.execSQL("DROP TABLE IF EXISTS `notes`");
        db.execSQL("DROP TABLE IF EXISTS `bookmarks`");
        db.execSQL("DROP TABLE IF EXISTS `conversations`");
        db.execSQL("DROP TABLE IF EXISTS `ai_conversations_session`");
        db.execSQL("DROP TABLE IF EXISTS `clone_voice`");
        db.execSQL("DROP TABLE IF EXISTS `library_groups`");
        db.execSQL("DROP TABLE IF EXISTS `reading_interval_record`");
        db.execSQL("DROP TABLE IF EXISTS `guest_reading_daily_stat`");
        db.execSQL("DROP TABLE IF EXISTS `reading_finished_pending_record`");
        db.execSQL("DROP TABLE IF EXISTS `multi_role_book_state`");
        db.execSQL("DROP TABLE IF EXISTS `multi_role_book_selection`");
        db.execSQL("DROP TABLE IF EXISTS `multi_role_plan_summary_cache`");
        db.execSQL("DROP TABLE IF EXISTS `multi_role_plan_detail_cache`");
        db.execSQL("DROP TABLE IF EXISTS `reader_book_state`");
        db.execSQL("DROP TABLE IF EXISTS `html_book_state`");
        db.execSQL("DROP TABLE IF EXISTS `html_book_toc_entry`");
        db.execSQL("DROP TABLE IF EXISTS `html_book_chapter_cache`");
        // mCallbacks is null when no callback was added on the builder, hence the check. Each
        // callback receives onDestructiveMigration after the drop, while the tables are gone and
        // before they are created again.
        final List<? extends RoomDatabase.Callback> _callbacks = ReadinDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Runs after createAllTables when a new file is created. It only forwards to the registered
      // callbacks, so a callback that seeds rows can count on every table already existing.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = ReadinDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      // Stores the connection on the database first, then starts change tracking on it, and only
      // after that calls the callbacks. Callback code therefore runs against an open database
      // whose table changes are already being tracked.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        ReadinDatabase_Impl.this.mDatabase = db;
        ReadinDatabase_Impl.this.internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = ReadinDatabase_Impl.this.mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      // Kept empty. This schema declares no FTS tables, so after a migration no content-sync
      // triggers need to be created again.
      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // Before any migration runs, removes Room's FTS content-sync triggers so that migration SQL
      // can alter tables freely. The empty shadow-table map in createInvalidationTracker shows
      // that this schema declares no FTS table of its own.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      // Compares each expected table layout with the one found in the database.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // Builds the expected books layout one column at a time, with a capacity of 31 to match
        // the column count. Each Column takes the name, SQL type, not-null flag, primary-key
        // position (0 when not part of the key), default value and origin. Here book_id is the
        // only key column, at position 1, matching PRIMARY KEY(`book_id`).
        final HashMap<String, TableInfo.Column> _columnsBooks = new HashMap<String, TableInfo.Column>(31);
        _columnsBooks.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("title", new TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("author", new TableInfo.Column("author", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("cover", new TableInfo.Column("cover", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("converted_book_url", new TableInfo.Column("converted_book_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("source_book_url", new TableInfo.Column("source_book_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("source_file_type", new TableInfo.Column("source_file_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("source_file_path", new TableInfo.Column("source_file_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("source_file_md5", new TableInfo.Column("source_file_md5", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("progress", new TableInfo.Column("progress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("reading_status", new TableInfo.Column("reading_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("last_read_at", new TableInfo.Column("last_read_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("book_status", new TableInfo.Column("book_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("deleted_at", new TableInfo.Column("deleted_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("order_time", new TableInfo.Column("order_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("pinned", new TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("pin_time", new TableInfo.Column("pin_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("local_file_path", new TableInfo.Column("local_file_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("import_state", new TableInfo.Column("import_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("download_state", new TableInfo.Column("download_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("s3_id", new TableInfo.Column("s3_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("third_party_book_url_md5", new TableInfo.Column("third_party_book_url_md5", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("book_source", new TableInfo.Column("book_source", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("tts_progress", new TableInfo.Column("tts_progress", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("submitted_file_name", new TableInfo.Column("submitted_file_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("source_pdb_id", new TableInfo.Column("source_pdb_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("group_id", new TableInfo.Column("group_id", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("book_sync_state", new TableInfo.Column("book_sync_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBooks.put("specified_lang", new TableInfo.Column("specified_lang", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // books declares no foreign keys and no indices, so the table on disk must have none
        // either for the comparison below to succeed.
        final HashSet<TableInfo.ForeignKey> _foreignKeysBooks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBooks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBooks = new TableInfo("books", _columnsBooks, _foreignKeysBooks, _indicesBooks);
        // Reads the live table's columns, keys and indices from SQLite so they can be compared
        // field by field with the expected description.
        final TableInfo _existingBooks = TableInfo.read(db, "books");
        // The first table that does not match ends validation with a message naming the table, its
        // entity class, and the expected and found layouts. Tables later in this method are not
        // checked in that pass, so correcting one mismatch can reveal the next.
        if (!_infoBooks.equals(_existingBooks)) {
          return new RoomOpenHelper.ValidationResult(false, "books(com.solviria.data.db.entity.BookEntity).\n"
                  + " Expected:\n" + _infoBooks + "\n"
                  + " Found:\n" + _existingBooks);
        }
        // notes has 13 columns with id alone at key position 1. Only chapter, note and
        // locator_json are marked nullable.
        final HashMap<String, TableInfo.Column> _columnsNotes = new HashMap<String, TableInfo.Column>(13);
        _columnsNotes.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("note_id", new TableInfo.Column("note_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("complete_cfi", new TableInfo.Column("complete_cfi", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("original_text", new TableInfo.Column("original_text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("chapter", new TableInfo.Column("chapter", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("note", new TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("synced", new TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotes.put("locator_json", new TableInfo.Column("locator_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotes = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotes = new TableInfo("notes", _columnsNotes, _foreignKeysNotes, _indicesNotes);
        final TableInfo _existingNotes = TableInfo.read(db, "notes");
        if (!_infoNotes.equals(_existingNotes)) {
          return new RoomOpenHelper.ValidationResult(false, "notes(com.solviria.data.db.entity.NoteEntity).\n"
                  + " Expected:\n" + _infoNotes + "\n"
                  + " Found:\n" + _existingNotes);
        }
        // bookmarks has 16 columns. The seven locating columns and the three content columns are
        // expected to be nullable, matching its CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsBookmarks = new HashMap<String, TableInfo.Column>(16);
        _columnsBookmarks.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("book_type", new TableInfo.Column("book_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("chapter", new TableInfo.Column("chapter", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("cfi", new TableInfo.Column("cfi", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("chapter_cfi_path", new TableInfo.Column("chapter_cfi_path", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("page", new TableInfo.Column("page", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("char_index", new TableInfo.Column("char_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("chapter_index", new TableInfo.Column("chapter_index", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("char_offset_in_chapter", new TableInfo.Column("char_offset_in_chapter", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("length", new TableInfo.Column("length", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("content_before", new TableInfo.Column("content_before", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("content_after", new TableInfo.Column("content_after", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("client_operation_time", new TableInfo.Column("client_operation_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsBookmarks.put("sync_state", new TableInfo.Column("sync_state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBookmarks = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBookmarks = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBookmarks = new TableInfo("bookmarks", _columnsBookmarks, _foreignKeysBookmarks, _indicesBookmarks);
        final TableInfo _existingBookmarks = TableInfo.read(db, "bookmarks");
        if (!_infoBookmarks.equals(_existingBookmarks)) {
          return new RoomOpenHelper.ValidationResult(false, "bookmarks(com.solviria.data.db.entity.BookmarkEntity).\n"
                  + " Expected:\n" + _infoBookmarks + "\n"
                  + " Found:\n" + _existingBookmarks);
        }
        // The AUTOINCREMENT keyword from createAllTables has no field in this description. id is
        // checked only as INTEGER, not-null, at key position 1.
        final HashMap<String, TableInfo.Column> _columnsConversations = new HashMap<String, TableInfo.Column>(10);
        _columnsConversations.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("session_id", new TableInfo.Column("session_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("sequence_id", new TableInfo.Column("sequence_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("message_type", new TableInfo.Column("message_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("reference", new TableInfo.Column("reference", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("rag_state", new TableInfo.Column("rag_state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsConversations.put("vote_status", new TableInfo.Column("vote_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysConversations = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesConversations = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoConversations = new TableInfo("conversations", _columnsConversations, _foreignKeysConversations, _indicesConversations);
        final TableInfo _existingConversations = TableInfo.read(db, "conversations");
        if (!_infoConversations.equals(_existingConversations)) {
          return new RoomOpenHelper.ValidationResult(false, "conversations(com.solviria.data.db.entity.ConversationEntity).\n"
                  + " Expected:\n" + _infoConversations + "\n"
                  + " Found:\n" + _existingConversations);
        }
        // Four columns, all NOT NULL, with session_id as the single key.
        final HashMap<String, TableInfo.Column> _columnsAiConversationsSession = new HashMap<String, TableInfo.Column>(4);
        _columnsAiConversationsSession.put("session_id", new TableInfo.Column("session_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAiConversationsSession.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAiConversationsSession.put("session_name", new TableInfo.Column("session_name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsAiConversationsSession.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAiConversationsSession = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAiConversationsSession = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAiConversationsSession = new TableInfo("ai_conversations_session", _columnsAiConversationsSession, _foreignKeysAiConversationsSession, _indicesAiConversationsSession);
        final TableInfo _existingAiConversationsSession = TableInfo.read(db, "ai_conversations_session");
        if (!_infoAiConversationsSession.equals(_existingAiConversationsSession)) {
          return new RoomOpenHelper.ValidationResult(false, "ai_conversations_session(com.solviria.data.db.entity.AiConversationSessionEntity).\n"
                  + " Expected:\n" + _infoAiConversationsSession + "\n"
                  + " Found:\n" + _existingAiConversationsSession);
        }
        // The entity for clone_voice is in the valnetro feature package, unlike most entities
        // here. Its expected layout still follows the same rules: voice_id is the required key and
        // every other column is nullable.
        final HashMap<String, TableInfo.Column> _columnsCloneVoice = new HashMap<String, TableInfo.Column>(9);
        _columnsCloneVoice.put("voice_id", new TableInfo.Column("voice_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloneVoice.put("tts_id", new TableInfo.Column("tts_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloneVoice.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloneVoice.put("portrait", new TableInfo.Column("portrait", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloneVoice.put("demo_audio_list", new TableInfo.Column("demo_audio_list", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloneVoice.put("lang", new TableInfo.Column("lang", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloneVoice.put("status", new TableInfo.Column("status", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloneVoice.put("created_at", new TableInfo.Column("created_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsCloneVoice.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCloneVoice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCloneVoice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCloneVoice = new TableInfo("clone_voice", _columnsCloneVoice, _foreignKeysCloneVoice, _indicesCloneVoice);
        final TableInfo _existingCloneVoice = TableInfo.read(db, "clone_voice");
        if (!_infoCloneVoice.equals(_existingCloneVoice)) {
          return new RoomOpenHelper.ValidationResult(false, "clone_voice(com.solviria.feature.valnetro.data.model.entity.CloneVoiceEntity).\n"
                  + " Expected:\n" + _infoCloneVoice + "\n"
                  + " Found:\n" + _existingCloneVoice);
        }
        // Six required columns with group_id as the only key column.
        final HashMap<String, TableInfo.Column> _columnsLibraryGroups = new HashMap<String, TableInfo.Column>(6);
        _columnsLibraryGroups.put("group_id", new TableInfo.Column("group_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibraryGroups.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibraryGroups.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibraryGroups.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibraryGroups.put("pinned", new TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLibraryGroups.put("pin_time", new TableInfo.Column("pin_time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLibraryGroups = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLibraryGroups = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLibraryGroups = new TableInfo("library_groups", _columnsLibraryGroups, _foreignKeysLibraryGroups, _indicesLibraryGroups);
        final TableInfo _existingLibraryGroups = TableInfo.read(db, "library_groups");
        if (!_infoLibraryGroups.equals(_existingLibraryGroups)) {
          return new RoomOpenHelper.ValidationResult(false, "library_groups(com.solviria.data.db.entity.LibraryGroupEntity).\n"
                  + " Expected:\n" + _infoLibraryGroups + "\n"
                  + " Found:\n" + _existingLibraryGroups);
        }
        // Column names are compared exactly as written, so the camelCase keys bookId, startTime
        // and endTime must keep that spelling here and in createAllTables.
        final HashMap<String, TableInfo.Column> _columnsReadingIntervalRecord = new HashMap<String, TableInfo.Column>(5);
        _columnsReadingIntervalRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingIntervalRecord.put("bookId", new TableInfo.Column("bookId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingIntervalRecord.put("startTime", new TableInfo.Column("startTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingIntervalRecord.put("endTime", new TableInfo.Column("endTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingIntervalRecord.put("status", new TableInfo.Column("status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReadingIntervalRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReadingIntervalRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReadingIntervalRecord = new TableInfo("reading_interval_record", _columnsReadingIntervalRecord, _foreignKeysReadingIntervalRecord, _indicesReadingIntervalRecord);
        final TableInfo _existingReadingIntervalRecord = TableInfo.read(db, "reading_interval_record");
        if (!_infoReadingIntervalRecord.equals(_existingReadingIntervalRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "reading_interval_record(com.solviria.data.db.entity.ReadingIntervalRecordEntity).\n"
                  + " Expected:\n" + _infoReadingIntervalRecord + "\n"
                  + " Found:\n" + _existingReadingIntervalRecord);
        }
        // day is the single text key; the remaining six columns are all NOT NULL, two INTEGER and
        // four TEXT.
        final HashMap<String, TableInfo.Column> _columnsGuestReadingDailyStat = new HashMap<String, TableInfo.Column>(7);
        _columnsGuestReadingDailyStat.put("day", new TableInfo.Column("day", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuestReadingDailyStat.put("readingTime", new TableInfo.Column("readingTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuestReadingDailyStat.put("targetReadingTime", new TableInfo.Column("targetReadingTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuestReadingDailyStat.put("readingBooks", new TableInfo.Column("readingBooks", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuestReadingDailyStat.put("finishedBooks", new TableInfo.Column("finishedBooks", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuestReadingDailyStat.put("questions", new TableInfo.Column("questions", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsGuestReadingDailyStat.put("notes", new TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysGuestReadingDailyStat = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesGuestReadingDailyStat = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoGuestReadingDailyStat = new TableInfo("guest_reading_daily_stat", _columnsGuestReadingDailyStat, _foreignKeysGuestReadingDailyStat, _indicesGuestReadingDailyStat);
        final TableInfo _existingGuestReadingDailyStat = TableInfo.read(db, "guest_reading_daily_stat");
        if (!_infoGuestReadingDailyStat.equals(_existingGuestReadingDailyStat)) {
          return new RoomOpenHelper.ValidationResult(false, "guest_reading_daily_stat(com.solviria.data.db.entity.GuestReadingDailyStatEntity).\n"
                  + " Expected:\n" + _infoGuestReadingDailyStat + "\n"
                  + " Found:\n" + _existingGuestReadingDailyStat);
        }
        // day carries key position 1 and bookId position 2, mirroring PRIMARY KEY(`day`,
        // `bookId`). Swapping the two positions would no longer match a table created by
        // createAllTables.
        final HashMap<String, TableInfo.Column> _columnsReadingFinishedPendingRecord = new HashMap<String, TableInfo.Column>(2);
        _columnsReadingFinishedPendingRecord.put("day", new TableInfo.Column("day", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReadingFinishedPendingRecord.put("bookId", new TableInfo.Column("bookId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReadingFinishedPendingRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReadingFinishedPendingRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReadingFinishedPendingRecord = new TableInfo("reading_finished_pending_record", _columnsReadingFinishedPendingRecord, _foreignKeysReadingFinishedPendingRecord, _indicesReadingFinishedPendingRecord);
        final TableInfo _existingReadingFinishedPendingRecord = TableInfo.read(db, "reading_finished_pending_record");
        if (!_infoReadingFinishedPendingRecord.equals(_existingReadingFinishedPendingRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "reading_finished_pending_record(com.solviria.data.db.entity.ReadingFinishedPendingRecordEntity).\n"
                  + " Expected:\n" + _infoReadingFinishedPendingRecord + "\n"
                  + " Found:\n" + _existingReadingFinishedPendingRecord);
        }
        // Nine columns, of which book_id, shared_parse_status and updated_at are required. The
        // INTEGER progress and remaining-time columns are expected to be nullable.
        final HashMap<String, TableInfo.Column> _columnsMultiRoleBookState = new HashMap<String, TableInfo.Column>(9);
        _columnsMultiRoleBookState.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRoleBookState.put("content_resource_id", new TableInfo.Column("content_resource_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRoleBookState.put("lang", new TableInfo.Column("lang", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRoleBookState.put("shared_parse_status", new TableInfo.Column("shared_parse_status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRoleBookState.put("progress_percent", new TableInfo.Column("progress_percent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRoleBookState.put("estimated_remaining_seconds", new TableInfo.Column("estimated_remaining_seconds", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRoleBookState.put("position", new TableInfo.Column("position", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRoleBookState.put("chapter_id", new TableInfo.Column("chapter_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRoleBookState.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMultiRoleBookState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMultiRoleBookState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMultiRoleBookState = new TableInfo("multi_role_book_state", _columnsMultiRoleBookState, _foreignKeysMultiRoleBookState, _indicesMultiRoleBookState);
        final TableInfo _existingMultiRoleBookState = TableInfo.read(db, "multi_role_book_state");
        if (!_infoMultiRoleBookState.equals(_existingMultiRoleBookState)) {
          return new RoomOpenHelper.ValidationResult(false, "multi_role_book_state(com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookStateEntity).\n"
                  + " Expected:\n" + _infoMultiRoleBookState + "\n"
                  + " Found:\n" + _existingMultiRoleBookState);
        }
        // Four required columns keyed on book_id alone.
        final HashMap<String, TableInfo.Column> _columnsMultiRoleBookSelection = new HashMap<String, TableInfo.Column>(4);
        _columnsMultiRoleBookSelection.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRoleBookSelection.put("selected_type", new TableInfo.Column("selected_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRoleBookSelection.put("selected_id", new TableInfo.Column("selected_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRoleBookSelection.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMultiRoleBookSelection = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMultiRoleBookSelection = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMultiRoleBookSelection = new TableInfo("multi_role_book_selection", _columnsMultiRoleBookSelection, _foreignKeysMultiRoleBookSelection, _indicesMultiRoleBookSelection);
        final TableInfo _existingMultiRoleBookSelection = TableInfo.read(db, "multi_role_book_selection");
        if (!_infoMultiRoleBookSelection.equals(_existingMultiRoleBookSelection)) {
          return new RoomOpenHelper.ValidationResult(false, "multi_role_book_selection(com.solviria.app.reader.data.multirole.db.entity.MultiRoleBookSelectionEntity).\n"
                  + " Expected:\n" + _infoMultiRoleBookSelection + "\n"
                  + " Found:\n" + _existingMultiRoleBookSelection);
        }
        // plan_id is the third entry put into the map but has key position 2, after book_id at 1.
        // Map order is irrelevant; only the positions have to reproduce PRIMARY KEY(`book_id`,
        // `plan_id`).
        final HashMap<String, TableInfo.Column> _columnsMultiRolePlanSummaryCache = new HashMap<String, TableInfo.Column>(8);
        _columnsMultiRolePlanSummaryCache.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRolePlanSummaryCache.put("content_resource_id", new TableInfo.Column("content_resource_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRolePlanSummaryCache.put("plan_id", new TableInfo.Column("plan_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRolePlanSummaryCache.put("plan_type", new TableInfo.Column("plan_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRolePlanSummaryCache.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRolePlanSummaryCache.put("preview_scripts_json", new TableInfo.Column("preview_scripts_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRolePlanSummaryCache.put("sort_order", new TableInfo.Column("sort_order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRolePlanSummaryCache.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMultiRolePlanSummaryCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMultiRolePlanSummaryCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMultiRolePlanSummaryCache = new TableInfo("multi_role_plan_summary_cache", _columnsMultiRolePlanSummaryCache, _foreignKeysMultiRolePlanSummaryCache, _indicesMultiRolePlanSummaryCache);
        final TableInfo _existingMultiRolePlanSummaryCache = TableInfo.read(db, "multi_role_plan_summary_cache");
        if (!_infoMultiRolePlanSummaryCache.equals(_existingMultiRolePlanSummaryCache)) {
          return new RoomOpenHelper.ValidationResult(false, "multi_role_plan_summary_cache(com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanSummaryEntity).\n"
                  + " Expected:\n" + _infoMultiRolePlanSummaryCache + "\n"
                  + " Found:\n" + _existingMultiRolePlanSummaryCache);
        }
        // Here plan_id comes second in the map and in the key. All six columns are required.
        final HashMap<String, TableInfo.Column> _columnsMultiRolePlanDetailCache = new HashMap<String, TableInfo.Column>(6);
        _columnsMultiRolePlanDetailCache.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRolePlanDetailCache.put("plan_id", new TableInfo.Column("plan_id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRolePlanDetailCache.put("plan_type", new TableInfo.Column("plan_type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRolePlanDetailCache.put("content_resource_id", new TableInfo.Column("content_resource_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRolePlanDetailCache.put("role_groups_json", new TableInfo.Column("role_groups_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMultiRolePlanDetailCache.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMultiRolePlanDetailCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMultiRolePlanDetailCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMultiRolePlanDetailCache = new TableInfo("multi_role_plan_detail_cache", _columnsMultiRolePlanDetailCache, _foreignKeysMultiRolePlanDetailCache, _indicesMultiRolePlanDetailCache);
        final TableInfo _existingMultiRolePlanDetailCache = TableInfo.read(db, "multi_role_plan_detail_cache");
        if (!_infoMultiRolePlanDetailCache.equals(_existingMultiRolePlanDetailCache)) {
          return new RoomOpenHelper.ValidationResult(false, "multi_role_plan_detail_cache(com.solviria.app.reader.data.multirole.db.entity.MultiRolePlanDetailEntity).\n"
                  + " Expected:\n" + _infoMultiRolePlanDetailCache + "\n"
                  + " Found:\n" + _existingMultiRolePlanDetailCache);
        }
        // The expected entity class for this table is in a bookstate package, while its DAO is
        // held by the app.readerstate-typed field _readerBookStateDao.
        final HashMap<String, TableInfo.Column> _columnsReaderBookState = new HashMap<String, TableInfo.Column>(5);
        _columnsReaderBookState.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReaderBookState.put("is_novel", new TableInfo.Column("is_novel", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReaderBookState.put("novel_judge_rule_version", new TableInfo.Column("novel_judge_rule_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReaderBookState.put("created_at", new TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsReaderBookState.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysReaderBookState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesReaderBookState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoReaderBookState = new TableInfo("reader_book_state", _columnsReaderBookState, _foreignKeysReaderBookState, _indicesReaderBookState);
        final TableInfo _existingReaderBookState = TableInfo.read(db, "reader_book_state");
        if (!_infoReaderBookState.equals(_existingReaderBookState)) {
          return new RoomOpenHelper.ValidationResult(false, "reader_book_state(com.solviria.app.reader.data.bookstate.db.entity.ReaderBookStateEntity).\n"
                  + " Expected:\n" + _infoReaderBookState + "\n"
                  + " Found:\n" + _existingReaderBookState);
        }
        // 19 columns for html_book_state, checked against the RaldeVanStateEntity class. This is
        // the first table in the schema whose expected layout also includes an index.
        final HashMap<String, TableInfo.Column> _columnsRaldeVanState = new HashMap<String, TableInfo.Column>(19);
        _columnsRaldeVanState.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("book_source_id", new TableInfo.Column("book_source_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("site_code", new TableInfo.Column("site_code", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("library", new TableInfo.Column("library", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("language", new TableInfo.Column("language", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("toc_url", new TableInfo.Column("toc_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("first_chapter_url", new TableInfo.Column("first_chapter_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("current_chapter_url", new TableInfo.Column("current_chapter_url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("current_chapter_title", new TableInfo.Column("current_chapter_title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("suggest_json", new TableInfo.Column("suggest_json", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("suggest_fingerprint", new TableInfo.Column("suggest_fingerprint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("tts_locator", new TableInfo.Column("tts_locator", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("player_status", new TableInfo.Column("player_status", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("online_status", new TableInfo.Column("online_status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("last_read_at", new TableInfo.Column("last_read_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("toc_updated_at", new TableInfo.Column("toc_updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("chapter_cache_updated_at", new TableInfo.Column("chapter_cache_updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("tts_updated_at", new TableInfo.Column("tts_updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanState.put("updated_at", new TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRaldeVanState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRaldeVanState = new HashSet<TableInfo.Index>(1);
        // An index matches only if its name, uniqueness, column list and sort orders all agree.
        // This one is unique over book_source_id ascending, as the CREATE UNIQUE INDEX statement
        // builds it.
        _indicesRaldeVanState.add(new TableInfo.Index("index_html_book_state_book_source_id", true, Arrays.asList("book_source_id"), Arrays.asList("ASC")));
        final TableInfo _infoRaldeVanState = new TableInfo("html_book_state", _columnsRaldeVanState, _foreignKeysRaldeVanState, _indicesRaldeVanState);
        final TableInfo _existingRaldeVanState = TableInfo.read(db, "html_book_state");
        if (!_infoRaldeVanState.equals(_existingRaldeVanState)) {
          return new RoomOpenHelper.ValidationResult(false, "html_book_state(com.solviria.data.db.entity.RaldeVanStateEntity).\n"
                  + " Expected:\n" + _infoRaldeVanState + "\n"
                  + " Found:\n" + _existingRaldeVanState);
        }
        // book_id and chapter_url form the key at positions 1 and 2. chapter_index and
        // chapter_title are required but outside the key.
        final HashMap<String, TableInfo.Column> _columnsRaldeVanTocEntry = new HashMap<String, TableInfo.Column>(4);
        _columnsRaldeVanTocEntry.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanTocEntry.put("chapter_url", new TableInfo.Column("chapter_url", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanTocEntry.put("chapter_index", new TableInfo.Column("chapter_index", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanTocEntry.put("chapter_title", new TableInfo.Column("chapter_title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRaldeVanTocEntry = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRaldeVanTocEntry = new HashSet<TableInfo.Index>(1);
        // A two-column unique index over book_id then chapter_index, both ascending. The column
        // order here must match the CREATE UNIQUE INDEX statement.
        _indicesRaldeVanTocEntry.add(new TableInfo.Index("index_html_book_toc_entry_book_id_chapter_index", true, Arrays.asList("book_id", "chapter_index"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoRaldeVanTocEntry = new TableInfo("html_book_toc_entry", _columnsRaldeVanTocEntry, _foreignKeysRaldeVanTocEntry, _indicesRaldeVanTocEntry);
        final TableInfo _existingRaldeVanTocEntry = TableInfo.read(db, "html_book_toc_entry");
        if (!_infoRaldeVanTocEntry.equals(_existingRaldeVanTocEntry)) {
          return new RoomOpenHelper.ValidationResult(false, "html_book_toc_entry(com.solviria.data.db.entity.RaldeVanTocEntryEntity).\n"
                  + " Expected:\n" + _infoRaldeVanTocEntry + "\n"
                  + " Found:\n" + _existingRaldeVanTocEntry);
        }
        // Nine columns keyed on (book_id, chapter_url). suggest_fingerprint is the only nullable
        // one.
        final HashMap<String, TableInfo.Column> _columnsRaldeVanChapterCache = new HashMap<String, TableInfo.Column>(9);
        _columnsRaldeVanChapterCache.put("book_id", new TableInfo.Column("book_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanChapterCache.put("chapter_url", new TableInfo.Column("chapter_url", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanChapterCache.put("chapter_title", new TableInfo.Column("chapter_title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanChapterCache.put("payload_json", new TableInfo.Column("payload_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanChapterCache.put("payload_schema_version", new TableInfo.Column("payload_schema_version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanChapterCache.put("suggest_fingerprint", new TableInfo.Column("suggest_fingerprint", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanChapterCache.put("text_length", new TableInfo.Column("text_length", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanChapterCache.put("cached_at", new TableInfo.Column("cached_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRaldeVanChapterCache.put("last_access_at", new TableInfo.Column("last_access_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRaldeVanChapterCache = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRaldeVanChapterCache = new HashSet<TableInfo.Index>(1);
        // The false flag marks this index as non-unique, matching the plain CREATE INDEX used for
        // html_book_chapter_cache. A unique index under the same name on disk would fail this
        // check.
        _indicesRaldeVanChapterCache.add(new TableInfo.Index("index_html_book_chapter_cache_book_id_last_access_at", false, Arrays.asList("book_id", "last_access_at"), Arrays.asList("ASC", "ASC")));
        final TableInfo _infoRaldeVanChapterCache = new TableInfo("html_book_chapter_cache", _columnsRaldeVanChapterCache, _foreignKeysRaldeVanChapterCache, _indicesRaldeVanChapterCache);
        final TableInfo _existingRaldeVanChapterCache = TableInfo.read(db, "html_book_chapter_cache");
        if (!_infoRaldeVanChapterCache.equals(_existingRaldeVanChapterCache)) {
          return new RoomOpenHelper.ValidationResult(false, "html_book_chapter_cache(com.solviria.data.db.entity.RaldeVanChapterCacheEntity).\n"
                  + " Expected:\n" + _infoRaldeVanChapterCache + "\n"
                  + " Found:\n" + _existingRaldeVanChapterCache);
        }
        // Reached only when all eighteen tables have matched. A true result with no message lets
        // the open go ahead.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "7c24b7cd01c20f9d68b8aec65a12cf04", "2f7def9995f03588c11f26d1266c1b6a");
    // The helper configuration takes the context and file name from the Room configuration and
    // adds the RoomOpenHelper callback. That callback is how create, upgrade, downgrade and open
    // events reach the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the builder's configuration, so the choice of SQLite implementation
    // is made there. This method only plugs the callback in.
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  // Room uses the tracker to tell observers which tables a write changed. The table list has to
  // include every table that observed queries read.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty: no FTS shadow tables and no database views are declared, so every
    // tracked name is a plain table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The eighteen names are the tables createAllTables creates, in the same order. An observer
    // that asks for a table not in this list is rejected when it registers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "books","notes","bookmarks","conversations","ai_conversations_session","clone_voice","library_groups","reading_interval_record","guest_reading_daily_stat","reading_finished_pending_record","multi_role_book_state","multi_role_book_selection","multi_role_plan_summary_cache","multi_role_plan_detail_cache","reader_book_state","html_book_state","html_book_toc_entry","html_book_chapter_cache");
  }

  @Override
  public void clearAllTables() {
    // Empties every table of this database (the file and its schema stay) in one transaction.
    super.assertNotMainThread();
    // If no connection exists yet, getting the writable database runs the full open path first,
    // including creation or migration, validation and onOpen.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All deletes share one transaction, so a failure partway through rolls every one of them
      // back and no table is left half cleared.
      super.beginTransaction();
      // No foreign keys are declared anywhere in this schema, so the delete order does not matter.
      // A DELETE without WHERE removes the rows but keeps the table, its indexes and the
      // sqlite_sequence counters. New conversations and reading_interval_record ids therefore
      // continue above the old highest value.
      _db.execSQL("DELETE FROM `books`");
      _db.execSQL("DELETE FROM `notes`");
      _db.execSQL("DELETE FROM `bookmarks`");
      _db.execSQL("DELETE FROM `conversations`");
      _db.execSQL("DELETE FROM `ai_conversations_session`");
      _db.execSQL("DELETE FROM `clone_voice`");
      _db.execSQL("DELETE FROM `library_groups`");
      _db.execSQL("DELETE FROM `reading_interval_record`");
      _db.execSQL("DELETE FROM `guest_reading_daily_stat`");
      _db.execSQL("DELETE FROM `reading_finished_pending_record`");
      _db.execSQL("DELETE FROM `multi_role_book_state`");
      _db.execSQL("DELETE FROM `multi_role_book_selection`");
      _db.execSQL("DELETE FROM `multi_role_plan_summary_cache`");
      _db.execSQL("DELETE FROM `multi_role_plan_detail_cache`");
      _db.execSQL("DELETE FROM `reader_book_state`");
      _db.execSQL("DELETE FROM `html_book_state`");
      _db.execSQL("DELETE FROM `html_book_toc_entry`");
      _db.execSQL("DELETE FROM `html_book_chapter_cache`");
      // Set only after the last delete. An exception earlier leaves the flag unset, and
      // endTransaction then rolls back.
      super.setTransactionSuccessful();
    } finally {
      // Because endTransaction sits in finally, it commits or rolls back on every path, and the
      // checkpoint and VACUUM below also run when a delete failed.
      super.endTransaction();
      // A FULL checkpoint copies the pages waiting in the write-ahead log into the main database
      // file. Closing the returned cursor right away releases it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction. If the caller already held an outer
      // transaction, endTransaction closed only the inner one, so compaction is skipped this time.
      if (!_db.inTransaction()) {
        // VACUUM rebuilds the database file so the space freed by the deletes goes back to the
        // filesystem. It can take a while on a large file.
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO type to the type converters its implementation needs.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Keyed by the DAO interface this database hands out, not by its implementation class. Each
    // list comes from a static method on the matching implementation.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BookDao.class, BookDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(NoteDao.class, NoteDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(BookmarkDao.class, BookmarkDao_Impl.getRequiredConverters());
    // This entry calls ConversationDaoImpl.getRequiredTypes, and the next one calls
    // SessionDaoImpl.getRequiredTypeConverters. These method names differ from the
    // getRequiredConverters used by the other entries.
    _typeConvertersMap.put(ConversationDao.class, ConversationDaoImpl.getRequiredTypes());
    _typeConvertersMap.put(AiConversationSessionDao.class, SessionDaoImpl.getRequiredTypeConverters());
    _typeConvertersMap.put(CloneVoiceDao.class, CloneVoiceDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(LibraryGroupDao.class, LibraryGroupDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ReadingIntervalRecordDao.class, ReadingIntervalRecordDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(GuestReadingDailyStatDao.class, GuestReadingDailyStatDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(ReadingFinishedPendingRecordDao.class, ReadingFinishedPendingRecordDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MultiRoleBookStateDao.class, MultiRoleBookStateDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MultiRoleBookSelectionDao.class, MultiRoleBookSelectionDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MultiRolePlanSummaryDao.class, MultiRolePlanSummaryDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(MultiRolePlanDetailDao.class, MultiRolePlanDetailDaoImpl.getRequiredConverters());
    // Keyed by app.readerstate.ConversationDao, the type of _readerBookStateDao, with converters
    // from ReaderBookStateDaoImpl. It is a separate key from the app.cache.db.ConversationDao
    // entry above.
    _typeConvertersMap.put(app.readerstate.ConversationDao.class, ReaderBookStateDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(RaldeVanStateDao.class, RaldeVanStateDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(RaldeVanTocEntryDao.class, RaldeVanTocDaoImpl.getRequiredConverters());
    _typeConvertersMap.put(RaldeVanChapterCacheDao.class, RaldeVanChapterCacheDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns an empty set: the builder does not have to supply any auto-migration spec classes.
  @NonNull
  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  // Returns an empty list, so this database defines no automatic migrations. Every version step up
  // to 20 has to come from migrations added on the builder or from a destructive fallback.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  // Returns the one BookDaoImpl bound to this database and creates it on first use. The fast path
  // reads the volatile field without locking, so only the earliest callers ever enter the
  // synchronized block.
  @Override
  public BookDao getBookDao() {
    if (_bookDao != null) {
      return _bookDao;
    } else {
      // The lock is this database instance, which every DAO getter shares. Two first-time calls
      // for different DAOs therefore wait for each other briefly.
      synchronized(this) {
        // Checked again under the lock because two threads may both have read null above. Without
        // this second test, thread A and thread B would each build a BookDaoImpl, and A's callers
        // would keep a different instance from everyone after B.
        if(_bookDao == null) {
          _bookDao = new BookDaoImpl(this);
        }
        // Returning inside the lock hands back exactly the instance this thread found or just
        // stored.
        return _bookDao;
      }
    }
  }

  // Same double-checked pattern as getBookDao, caching a NoteDaoImpl in _noteDao. Every later call
  // returns that instance for as long as this database object lives.
  @Override
  public NoteDao getNoteDao() {
    if (_noteDao != null) {
      return _noteDao;
    } else {
      synchronized(this) {
        if(_noteDao == null) {
          _noteDao = new NoteDaoImpl(this);
        }
        return _noteDao;
      }
    }
  }

  // Built as BookmarkDao_Impl, a class name with an underscore unlike the other implementations.
  // getRequiredTypeConverters refers to the same class, so a rename has to update both places.
  @Override
  public BookmarkDao getBookmarkDao() {
    if (_bookmarkDao != null) {
      return _bookmarkDao;
    } else {
      synchronized(this) {
        if(_bookmarkDao == null) {
          _bookmarkDao = new BookmarkDao_Impl(this);
        }
        return _bookmarkDao;
      }
    }
  }

  // Returns the ConversationDaoImpl for the app.cache.db.ConversationDao type.
  // getReaderBookStateDao returns a different type that shares the simple name ConversationDao.
  @Override
  public ConversationDao getConversationDao() {
    if (_conversationDao != null) {
      return _conversationDao;
    } else {
      synchronized(this) {
        if(_conversationDao == null) {
          _conversationDao = new ConversationDaoImpl(this);
        }
        return _conversationDao;
      }
    }
  }

  // The getter name, the field and the implementation class all differ here (getAiSessionDao,
  // _aiConversationSessionDao, SessionDaoImpl). All three stand for the AiConversationSessionDao
  // type.
  @Override
  public AiConversationSessionDao getAiSessionDao() {
    if (_aiConversationSessionDao != null) {
      return _aiConversationSessionDao;
    } else {
      synchronized(this) {
        if(_aiConversationSessionDao == null) {
          _aiConversationSessionDao = new SessionDaoImpl(this);
        }
        return _aiConversationSessionDao;
      }
    }
  }

  // Lazily builds CloneVoiceDaoImpl from the valnetro.db package and caches it in _cloneVoiceDao
  // under the shared database lock.
  @Override
  public CloneVoiceDao getCloneVoiceDao() {
    if (_cloneVoiceDao != null) {
      return _cloneVoiceDao;
    } else {
      synchronized(this) {
        if(_cloneVoiceDao == null) {
          _cloneVoiceDao = new CloneVoiceDaoImpl(this);
        }
        return _cloneVoiceDao;
      }
    }
  }

  // Caches a LibraryGroupDaoImpl. As with every getter here, the instance is created at most once
  // per database object.
  @Override
  public LibraryGroupDao getLibraryGroupDao() {
    if (_libraryGroupDao != null) {
      return _libraryGroupDao;
    } else {
      synchronized(this) {
        if(_libraryGroupDao == null) {
          _libraryGroupDao = new LibraryGroupDaoImpl(this);
        }
        return _libraryGroupDao;
      }
    }
  }

  // If the ReadingIntervalRecordDaoImpl constructor throws, the field stays null and the exception
  // reaches the caller. The next call then tries to build the DAO again.
  @Override
  public ReadingIntervalRecordDao getReadingIntervalDao() {
    if (_readingIntervalRecordDao != null) {
      return _readingIntervalRecordDao;
    } else {
      synchronized(this) {
        if(_readingIntervalRecordDao == null) {
          _readingIntervalRecordDao = new ReadingIntervalRecordDaoImpl(this);
        }
        return _readingIntervalRecordDao;
      }
    }
  }

  // Same lazy, locked construction, storing a GuestReadingDailyStatDaoImpl in
  // _guestReadingDailyStatDao.
  @Override
  public GuestReadingDailyStatDao getGuestReadingDailyStatDao() {
    if (_guestReadingDailyStatDao != null) {
      return _guestReadingDailyStatDao;
    } else {
      synchronized(this) {
        if(_guestReadingDailyStatDao == null) {
          _guestReadingDailyStatDao = new GuestReadingDailyStatDaoImpl(this);
        }
        return _guestReadingDailyStatDao;
      }
    }
  }

  // getFinishedPendingDao supplies the ReadingFinishedPendingRecordDao, built once as
  // ReadingFinishedPendingRecordDaoImpl.
  @Override
  public ReadingFinishedPendingRecordDao getFinishedPendingDao() {
    if (_readingFinishedPendingRecordDao != null) {
      return _readingFinishedPendingRecordDao;
    } else {
      synchronized(this) {
        if(_readingFinishedPendingRecordDao == null) {
          _readingFinishedPendingRecordDao = new ReadingFinishedPendingRecordDaoImpl(this);
        }
        return _readingFinishedPendingRecordDao;
      }
    }
  }

  // First of the four multi-role getters. Each caches its own implementation from the multirole
  // dao package in a separate volatile field.
  @Override
  public MultiRoleBookStateDao getMultiRoleBookStateDao() {
    if (_multiRoleBookStateDao != null) {
      return _multiRoleBookStateDao;
    } else {
      synchronized(this) {
        if(_multiRoleBookStateDao == null) {
          _multiRoleBookStateDao = new MultiRoleBookStateDaoImpl(this);
        }
        return _multiRoleBookStateDao;
      }
    }
  }

  // Returns the cached MultiRoleBookSelectionDaoImpl, creating it under the database lock on first
  // use.
  @Override
  public MultiRoleBookSelectionDao getMultiRoleBookSelectionDao() {
    if (_multiRoleBookSelectionDao != null) {
      return _multiRoleBookSelectionDao;
    } else {
      synchronized(this) {
        if(_multiRoleBookSelectionDao == null) {
          _multiRoleBookSelectionDao = new MultiRoleBookSelectionDaoImpl(this);
        }
        return _multiRoleBookSelectionDao;
      }
    }
  }

  // Returns the cached MultiRolePlanSummaryDaoImpl, built once per database object.
  @Override
  public MultiRolePlanSummaryDao getMultiRolePlanSummaryDao() {
    if (_multiRolePlanSummaryDao != null) {
      return _multiRolePlanSummaryDao;
    } else {
      synchronized(this) {
        if(_multiRolePlanSummaryDao == null) {
          _multiRolePlanSummaryDao = new MultiRolePlanSummaryDaoImpl(this);
        }
        return _multiRolePlanSummaryDao;
      }
    }
  }

  // The getter is named getMultiRolePlanDetailCacheDao, while its field and class are
  // MultiRolePlanDetailDao and MultiRolePlanDetailDaoImpl.
  @Override
  public MultiRolePlanDetailDao getMultiRolePlanDetailCacheDao() {
    if (_multiRolePlanDetailDao != null) {
      return _multiRolePlanDetailDao;
    } else {
      synchronized(this) {
        if(_multiRolePlanDetailDao == null) {
          _multiRolePlanDetailDao = new MultiRolePlanDetailDaoImpl(this);
        }
        return _multiRolePlanDetailDao;
      }
    }
  }

  // Returns the field typed app.readerstate.ConversationDao, filled with a ReaderBookStateDaoImpl.
  // Callers must use this app.readerstate type, not the app.cache.db ConversationDao returned by
  // getConversationDao.
  @Override
  public app.readerstate.ConversationDao getReaderBookStateDao() {
    if (_readerBookStateDao != null) {
      return _readerBookStateDao;
    } else {
      synchronized(this) {
        if(_readerBookStateDao == null) {
          _readerBookStateDao = new ReaderBookStateDaoImpl(this);
        }
        return _readerBookStateDao;
      }
    }
  }

  // Caches a RaldeVanStateDaoImpl from the dao package in _raldeVanStateDao, under the same
  // locking pattern as the other getters.
  @Override
  public RaldeVanStateDao getRaldeVanStateDao() {
    if (_raldeVanStateDao != null) {
      return _raldeVanStateDao;
    } else {
      synchronized(this) {
        if(_raldeVanStateDao == null) {
          _raldeVanStateDao = new RaldeVanStateDaoImpl(this);
        }
        return _raldeVanStateDao;
      }
    }
  }

  // Returns the single RaldeVanTocEntryDao instance and creates it at most once per database
  // object.
  @Override
  public RaldeVanTocEntryDao getRaldeVanTocEntryDao() {
    if (_raldeVanTocEntryDao != null) {
      return _raldeVanTocEntryDao;
    } else {
      synchronized(this) {
        if(_raldeVanTocEntryDao == null) {
          // The field type is RaldeVanTocEntryDao while the implementation class is
          // RaldeVanTocDaoImpl. Renaming one without the other breaks the
          // getRequiredTypeConverters entry as well.
          _raldeVanTocEntryDao = new RaldeVanTocDaoImpl(this);
        }
        return _raldeVanTocEntryDao;
      }
    }
  }

  // The last lazily created DAO caches a RaldeVanChapterCacheDaoImpl. Its converters come from the
  // same class in getRequiredTypeConverters.
  @Override
  public RaldeVanChapterCacheDao getRaldeVanChapterCacheDao() {
    if (_raldeVanChapterCacheDao != null) {
      return _raldeVanChapterCacheDao;
    } else {
      synchronized(this) {
        if(_raldeVanChapterCacheDao == null) {
          _raldeVanChapterCacheDao = new RaldeVanChapterCacheDaoImpl(this);
        }
        return _raldeVanChapterCacheDao;
      }
    }
  }
}
