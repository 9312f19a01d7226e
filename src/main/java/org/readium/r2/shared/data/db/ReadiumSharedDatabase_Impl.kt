/*
 * Opens and checks the SQLite database that stores books with their chapter trees and PDF
 * documents with per-page OCR results, and hands out the data access objects for them. A
 * RoomOpenDelegate built in createOpenDelegate creates the four tables and their indexes on a
 * fresh file, turns on foreign key enforcement on every open, and after migrations compares the
 * live schema with the expected one table by table. The invalidation tracker and clearAllTables
 * name the same four tables, so all three places must change together whenever a table is added or
 * renamed. The DAOs are built lazily and share this database object.
 */
package org.readium.r2.shared.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass
import org.readium.r2.shared.data.db.dao.BookChapterDao
import org.readium.r2.shared.data.db.dao.BookChapterDaoImpl
import org.readium.r2.shared.data.db.dao.BookDao
import org.readium.r2.shared.data.db.dao.BookDaoImpl
import org.readium.r2.shared.data.db.dao.PdfOcrDao
import org.readium.r2.shared.data.db.dao.PdfOcrDao_Impl

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ReadiumSharedDatabase_Impl() : ReadiumSharedDatabase() {
  /**
   * Built on first call to bookDao(); Kotlin's default lazy is synchronized, so every caller of
   * this database instance gets the same BookDaoImpl.
   */
  private val bookDao: Lazy<BookDao> = lazy {
    BookDaoImpl(this)
  }

  /**
   * Same lazy, single-instance rule as bookDao, exposed through bookChapterDao().
   */
  private val chapterDao: Lazy<BookChapterDao> = lazy {
    BookChapterDaoImpl(this)
  }

  /**
   * Same lazy, single-instance rule, exposed through pdfOcrDao().
   */
  private val pdfOcrDao: Lazy<PdfOcrDao> = lazy {
    PdfOcrDao_Impl(this)
  }

  /**
   * The returned delegate holds all schema knowledge: table creation, per-open setup and
   * validation; the base class decides when each hook runs.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version; the first hash must equal the one written into
    // room_master_table below, or the stored schema identity will not match on later opens.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4,
        "86efdef78b31271650062b8e778835e5", "8df22cb59aa99f3fd0f5a9879fedef02") {
      // Every statement uses IF NOT EXISTS, so running this on a file that already has some of the
      // tables leaves those tables untouched rather than failing.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `books` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_path` TEXT NOT NULL, `title` TEXT, `file_md5` TEXT NOT NULL, `last_modified` INTEGER NOT NULL, `file_length` INTEGER NOT NULL, `charset` TEXT, `total_chapter_num` INTEGER NOT NULL, `total_word_count` INTEGER, `toc_rule` TEXT, `language` TEXT)")
        // The unique index means a second book row with the same file_path fails on insert instead
        // of creating a duplicate.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_books_file_path` ON `books` (`file_path`)")
        // Deleting a books row removes all its chapters through ON DELETE CASCADE, but only while
        // foreign keys are enabled (see onOpen); parent_id has no foreign key, so nothing checks
        // that it points to an existing chapter.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `book_chapters` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `beforeTitleContent` TEXT NOT NULL, `is_preface` INTEGER NOT NULL, `is_generated_without_pattern` INTEGER NOT NULL, `book_id` INTEGER NOT NULL, `chapter_index` INTEGER NOT NULL, `word_count` INTEGER, `chapter_byte_start_offset_in_book` INTEGER, `chapter_byte_end_offset_in_book` INTEGER, `chapter_char_start_offset_in_book` INTEGER, `chapter_char_end_offset_in_book` INTEGER, `parent_id` INTEGER, `level` INTEGER NOT NULL, FOREIGN KEY(`book_id`) REFERENCES `books`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_book_chapters_book_id` ON `book_chapters` (`book_id`)")
        // A book may hold each chapter_index once: inserting (book_id 7, chapter_index 3) twice
        // violates this index, while chapter_index 3 in book 8 is allowed.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_book_chapters_book_id_chapter_index` ON `book_chapters` (`book_id`, `chapter_index`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_book_chapters_parent_id` ON `book_chapters` (`parent_id`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pdf_ocr_documents` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `file_path` TEXT NOT NULL, `page_count` INTEGER NOT NULL, `sample_status` INTEGER NOT NULL, `ordered_ocr_model_candidates` TEXT, `engine_id` TEXT, `engine_version` TEXT, `config_signature` TEXT, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL)")
        // This unique index also makes file_path a valid parent key, which SQLite needs for the
        // foreign key from pdf_ocr_pages that references this column.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pdf_ocr_documents_file_path` ON `pdf_ocr_documents` (`file_path`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pdf_ocr_documents_updated_at` ON `pdf_ocr_documents` (`updated_at`)")
        // Pages are keyed by (file_path, page_index) rather than an id, so page 0 of two different
        // files are separate rows; deleting a document row cascades to its pages.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pdf_ocr_pages` (`file_path` TEXT NOT NULL, `page_index` INTEGER NOT NULL, `text` TEXT, `language` TEXT, `recognizer_model` TEXT, `bounding_boxes_json` TEXT, `tts_profile_version` INTEGER, `tts_profile_json` TEXT, `page_width` REAL, `page_height` REAL, `status` INTEGER NOT NULL, `error_message` TEXT, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`file_path`, `page_index`), FOREIGN KEY(`file_path`) REFERENCES `pdf_ocr_documents`(`file_path`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pdf_ocr_pages_file_path` ON `pdf_ocr_pages` (`file_path`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pdf_ocr_pages_status` ON `pdf_ocr_pages` (`status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pdf_ocr_pages_updated_at` ON `pdf_ocr_pages` (`updated_at`)")
        // The master table records which schema identity this file was built with; INSERT OR
        // REPLACE on a fixed id keeps it at a single row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '86efdef78b31271650062b8e778835e5')")
      }

      // Only the four entity tables are dropped; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `books`")
        connection.execSQL("DROP TABLE IF EXISTS `book_chapters`")
        connection.execSQL("DROP TABLE IF EXISTS `pdf_ocr_documents`")
        connection.execSQL("DROP TABLE IF EXISTS `pdf_ocr_pages`")
      }

      // No extra setup is run after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite turns foreign key enforcement off for each new connection, so without this the
        // CASCADE deletes on chapters and OCR pages would silently not happen.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up change tracking on this connection so observers of the four tables hear about
        // writes made through it.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
        // Runs after any migration steps; it removes full-text sync triggers, which none of these
        // four tables declare.
        dropFtsSyncTriggers(connection)
      }

      // Builds the expected shape of each table and compares it with what the file actually
      // contains; the first mismatch ends the check, so later tables are not examined.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsBooks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, declared type, NOT NULL flag, position in the primary key (0 means
        // not part of it), default value and origin; here id is NOT NULL and the sole key column.
        _columnsBooks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsBooks.put("file_path", TableInfo.Column("file_path", "TEXT", true, 0, null, 1))
        _columnsBooks.put("title", TableInfo.Column("title", "TEXT", false, 0, null, 1))
        _columnsBooks.put("file_md5", TableInfo.Column("file_md5", "TEXT", true, 0, null, 1))
        _columnsBooks.put("last_modified", TableInfo.Column("last_modified", "INTEGER", true, 0,
            null, 1))
        _columnsBooks.put("file_length", TableInfo.Column("file_length", "INTEGER", true, 0, null,
            1))
        _columnsBooks.put("charset", TableInfo.Column("charset", "TEXT", false, 0, null, 1))
        _columnsBooks.put("total_chapter_num", TableInfo.Column("total_chapter_num", "INTEGER",
            true, 0, null, 1))
        _columnsBooks.put("total_word_count", TableInfo.Column("total_word_count", "INTEGER",
            false, 0, null, 1))
        _columnsBooks.put("toc_rule", TableInfo.Column("toc_rule", "TEXT", false, 0, null, 1))
        _columnsBooks.put("language", TableInfo.Column("language", "TEXT", false, 0, null, 1))
        val _foreignKeysBooks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBooks: MutableSet<TableInfo.Index> = mutableSetOf()
        // Arguments are index name, unique flag, indexed columns and their sort orders; a missing
        // or non-unique index on file_path fails validation just like a wrong column.
        _indicesBooks.add(TableInfo.Index("index_books_file_path", true, listOf("file_path"),
            listOf("ASC")))
        val _infoBooks: TableInfo = TableInfo("books", _columnsBooks, _foreignKeysBooks,
            _indicesBooks)
        // Reads the columns, foreign keys and indexes the books table has in the open file, for a
        // structural comparison with the expected TableInfo.
        val _existingBooks: TableInfo = read(connection, "books")
        // On mismatch the message includes both the expected and the found description so the
        // differing column, key or index can be spotted.
        if (!_infoBooks.equals(_existingBooks)) {
          return ValidationResult(false, """
              |books(org.readium.r2.shared.data.db.entity.BookEntity).
              | Expected:
              |""".trimMargin() + _infoBooks + """
              |
              | Found:
              |""".trimMargin() + _existingBooks)
        }
        val _columnsBookChapters: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBookChapters.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsBookChapters.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsBookChapters.put("beforeTitleContent", TableInfo.Column("beforeTitleContent",
            "TEXT", true, 0, null, 1))
        _columnsBookChapters.put("is_preface", TableInfo.Column("is_preface", "INTEGER", true, 0,
            null, 1))
        _columnsBookChapters.put("is_generated_without_pattern",
            TableInfo.Column("is_generated_without_pattern", "INTEGER", true, 0, null, 1))
        _columnsBookChapters.put("book_id", TableInfo.Column("book_id", "INTEGER", true, 0, null,
            1))
        _columnsBookChapters.put("chapter_index", TableInfo.Column("chapter_index", "INTEGER",
            true, 0, null, 1))
        _columnsBookChapters.put("word_count", TableInfo.Column("word_count", "INTEGER", false, 0,
            null, 1))
        _columnsBookChapters.put("chapter_byte_start_offset_in_book",
            TableInfo.Column("chapter_byte_start_offset_in_book", "INTEGER", false, 0, null, 1))
        _columnsBookChapters.put("chapter_byte_end_offset_in_book",
            TableInfo.Column("chapter_byte_end_offset_in_book", "INTEGER", false, 0, null, 1))
        _columnsBookChapters.put("chapter_char_start_offset_in_book",
            TableInfo.Column("chapter_char_start_offset_in_book", "INTEGER", false, 0, null, 1))
        _columnsBookChapters.put("chapter_char_end_offset_in_book",
            TableInfo.Column("chapter_char_end_offset_in_book", "INTEGER", false, 0, null, 1))
        _columnsBookChapters.put("parent_id", TableInfo.Column("parent_id", "INTEGER", false, 0,
            null, 1))
        _columnsBookChapters.put("level", TableInfo.Column("level", "INTEGER", true, 0, null, 1))
        val _foreignKeysBookChapters: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Argument order is referenced table, ON DELETE action, ON UPDATE action, local columns,
        // referenced columns, matching the clause in createAllTables.
        _foreignKeysBookChapters.add(TableInfo.ForeignKey("books", "CASCADE", "NO ACTION",
            listOf("book_id"), listOf("id")))
        val _indicesBookChapters: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBookChapters.add(TableInfo.Index("index_book_chapters_book_id", false,
            listOf("book_id"), listOf("ASC")))
        // The sort order list must have one entry per indexed column, here two for book_id and
        // chapter_index.
        _indicesBookChapters.add(TableInfo.Index("index_book_chapters_book_id_chapter_index", true,
            listOf("book_id", "chapter_index"), listOf("ASC", "ASC")))
        _indicesBookChapters.add(TableInfo.Index("index_book_chapters_parent_id", false,
            listOf("parent_id"), listOf("ASC")))
        val _infoBookChapters: TableInfo = TableInfo("book_chapters", _columnsBookChapters,
            _foreignKeysBookChapters, _indicesBookChapters)
        val _existingBookChapters: TableInfo = read(connection, "book_chapters")
        if (!_infoBookChapters.equals(_existingBookChapters)) {
          return ValidationResult(false, """
              |book_chapters(org.readium.r2.shared.data.db.entity.BookChapterEntity).
              | Expected:
              |""".trimMargin() + _infoBookChapters + """
              |
              | Found:
              |""".trimMargin() + _existingBookChapters)
        }
        val _columnsPdfOcrDocuments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPdfOcrDocuments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsPdfOcrDocuments.put("file_path", TableInfo.Column("file_path", "TEXT", true, 0,
            null, 1))
        _columnsPdfOcrDocuments.put("page_count", TableInfo.Column("page_count", "INTEGER", true,
            0, null, 1))
        _columnsPdfOcrDocuments.put("sample_status", TableInfo.Column("sample_status", "INTEGER",
            true, 0, null, 1))
        _columnsPdfOcrDocuments.put("ordered_ocr_model_candidates",
            TableInfo.Column("ordered_ocr_model_candidates", "TEXT", false, 0, null, 1))
        _columnsPdfOcrDocuments.put("engine_id", TableInfo.Column("engine_id", "TEXT", false, 0,
            null, 1))
        _columnsPdfOcrDocuments.put("engine_version", TableInfo.Column("engine_version", "TEXT",
            false, 0, null, 1))
        _columnsPdfOcrDocuments.put("config_signature", TableInfo.Column("config_signature", "TEXT",
            false, 0, null, 1))
        _columnsPdfOcrDocuments.put("created_at", TableInfo.Column("created_at", "INTEGER", true,
            0, null, 1))
        _columnsPdfOcrDocuments.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true,
            0, null, 1))
        val _foreignKeysPdfOcrDocuments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPdfOcrDocuments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPdfOcrDocuments.add(TableInfo.Index("index_pdf_ocr_documents_file_path", true,
            listOf("file_path"), listOf("ASC")))
        _indicesPdfOcrDocuments.add(TableInfo.Index("index_pdf_ocr_documents_updated_at", false,
            listOf("updated_at"), listOf("ASC")))
        val _infoPdfOcrDocuments: TableInfo = TableInfo("pdf_ocr_documents",
            _columnsPdfOcrDocuments, _foreignKeysPdfOcrDocuments, _indicesPdfOcrDocuments)
        val _existingPdfOcrDocuments: TableInfo = read(connection, "pdf_ocr_documents")
        if (!_infoPdfOcrDocuments.equals(_existingPdfOcrDocuments)) {
          return ValidationResult(false, """
              |pdf_ocr_documents(org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity).
              | Expected:
              |""".trimMargin() + _infoPdfOcrDocuments + """
              |
              | Found:
              |""".trimMargin() + _existingPdfOcrDocuments)
        }
        val _columnsPdfOcrPages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Primary key positions 1 and 2 on file_path and page_index describe the composite key;
        // swapping them would not match the declared PRIMARY KEY order.
        _columnsPdfOcrPages.put("file_path", TableInfo.Column("file_path", "TEXT", true, 1, null,
            1))
        _columnsPdfOcrPages.put("page_index", TableInfo.Column("page_index", "INTEGER", true, 2,
            null, 1))
        _columnsPdfOcrPages.put("text", TableInfo.Column("text", "TEXT", false, 0, null, 1))
        _columnsPdfOcrPages.put("language", TableInfo.Column("language", "TEXT", false, 0, null, 1))
        _columnsPdfOcrPages.put("recognizer_model", TableInfo.Column("recognizer_model", "TEXT",
            false, 0, null, 1))
        _columnsPdfOcrPages.put("bounding_boxes_json", TableInfo.Column("bounding_boxes_json",
            "TEXT", false, 0, null, 1))
        _columnsPdfOcrPages.put("tts_profile_version", TableInfo.Column("tts_profile_version",
            "INTEGER", false, 0, null, 1))
        _columnsPdfOcrPages.put("tts_profile_json", TableInfo.Column("tts_profile_json", "TEXT",
            false, 0, null, 1))
        _columnsPdfOcrPages.put("page_width", TableInfo.Column("page_width", "REAL", false, 0, null,
            1))
        _columnsPdfOcrPages.put("page_height", TableInfo.Column("page_height", "REAL", false, 0,
            null, 1))
        _columnsPdfOcrPages.put("status", TableInfo.Column("status", "INTEGER", true, 0, null, 1))
        _columnsPdfOcrPages.put("error_message", TableInfo.Column("error_message", "TEXT", false, 0,
            null, 1))
        _columnsPdfOcrPages.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysPdfOcrPages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Links pages to documents by file_path rather than by id, so renaming a document's path
        // without updating its pages breaks the link.
        _foreignKeysPdfOcrPages.add(TableInfo.ForeignKey("pdf_ocr_documents", "CASCADE",
            "NO ACTION", listOf("file_path"), listOf("file_path")))
        val _indicesPdfOcrPages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPdfOcrPages.add(TableInfo.Index("index_pdf_ocr_pages_file_path", false,
            listOf("file_path"), listOf("ASC")))
        _indicesPdfOcrPages.add(TableInfo.Index("index_pdf_ocr_pages_status", false,
            listOf("status"), listOf("ASC")))
        _indicesPdfOcrPages.add(TableInfo.Index("index_pdf_ocr_pages_updated_at", false,
            listOf("updated_at"), listOf("ASC")))
        val _infoPdfOcrPages: TableInfo = TableInfo("pdf_ocr_pages", _columnsPdfOcrPages,
            _foreignKeysPdfOcrPages, _indicesPdfOcrPages)
        val _existingPdfOcrPages: TableInfo = read(connection, "pdf_ocr_pages")
        if (!_infoPdfOcrPages.equals(_existingPdfOcrPages)) {
          return ValidationResult(false, """
              |pdf_ocr_pages(org.readium.r2.shared.data.db.entity.PdfOcrPageEntity).
              | Expected:
              |""".trimMargin() + _infoPdfOcrPages + """
              |
              | Found:
              |""".trimMargin() + _existingPdfOcrPages)
        }
        // Reached only when all four tables matched; the null message marks success.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The tracker watches exactly the four entity tables; there are no shadow tables and no views,
   * so both maps stay empty.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "books", "book_chapters", "pdf_ocr_documents", "pdf_ocr_pages")
  }

  public override fun clearAllTables() {
    // Empties the four tables through the superclass; the false argument is handed to performClear
    // unchanged.
    super.performClear(false, "books", "book_chapters", "pdf_ocr_documents", "pdf_ocr_pages")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports, so the base class
   * can check that required converters were supplied.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(BookDao::class, BookDaoImpl.getRequiredTypeConverters())
    _typeConvertersMap.put(BookChapterDao::class, BookChapterDaoImpl.getRequiredConverters())
    _typeConvertersMap.put(PdfOcrDao::class, PdfOcrDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No automatic migration specs are declared, so none need to be provided when the database is
   * built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<@JvmSuppressWildcards KClass<out AutoMigrationSpec>> {
    return mutableSetOf()
  }

  /**
   * Returns an empty list, so this class contributes no automatic migrations and any schema change
   * must be handled by migrations supplied elsewhere.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    return mutableListOf()
  }

  /**
   * Returns the lazily created chapter DAO; the first call constructs it and later calls reuse it.
   */
  public override fun bookChapterDao(): BookChapterDao = chapterDao.value

  public override fun bookDao(): BookDao = bookDao.value

  public override fun pdfOcrDao(): PdfOcrDao = pdfOcrDao.value
}
