/*
 * Stores and reads OCR results for PDF files in a RoomDatabase: one row per file in
 * pdf_ocr_documents and one row per page in pdf_ocr_pages, both looked up by file path. Whole-row
 * writes go through the two insert adapters built in the init block. Targeted changes and deletes
 * prepare their own UPDATE or DELETE statement. Every read prepares a statement, binds the file
 * path (plus the page index for getPage), steps it, maps the columns into an entity or record, and
 * closes the statement in a finally block. Reads call performSuspending as read-only without a
 * transaction, while writes run in a writable transaction. observeDocument instead returns a Flow
 * that re-runs its query when pdf_ocr_documents is invalidated.
 */
package org.readium.r2.shared.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass
import org.readium.r2.shared.data.db.entity.PdfOcrDocumentEntity
import org.readium.r2.shared.data.db.entity.PdfOcrPageEntity
import org.readium.r2.shared.data.db.model.PdfOcrPlaybackTextRecord
import org.readium.r2.shared.data.db.model.PdfOcrPlaybackTextStatsRecord

/**
 * Implements PdfOcrDao on top of the given database; the two adapter fields are declared without
 * initializers and are assigned in the init block, which runs during construction and before any
 * method can use them.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "REMOVAL")
public class PdfOcrDao_Impl(
  private val database: RoomDatabase,
) : PdfOcrDao {
  /**
   * Writes complete document rows with INSERT OR REPLACE, so a row that conflicts with a unique
   * constraint is deleted and the new row takes its place with every column taken from the entity.
   */
  private val documentAdapter: EntityInsertAdapter<PdfOcrDocumentEntity>

  /**
   * Writes complete page rows with INSERT OR REPLACE; it binds no id column, so any replacement
   * depends only on the page table's own unique constraints.
   */
  private val pageAdapter: EntityInsertAdapter<PdfOcrPageEntity>

  /**
   * Runs as a writable transaction; because REPLACE rewrites the whole row, created_at and every
   * other column come from the passed entity rather than from the stored row.
   */
  public override suspend fun upsertDocument(document: PdfOcrDocumentEntity): Unit =
      performSuspending(database, false, true) { _connection ->
    documentAdapter.insert(_connection, document)
  }

  /**
   * Returns the first document row for the path, or null when none exists; SELECT * leaves the
   * column order to the table, so each index is looked up by name and getColumnIndexOrThrow fails
   * fast if a column is missing.
   */
  public override suspend fun getDocument(filePath: String): PdfOcrDocumentEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM pdf_ocr_documents
        |        WHERE file_path = ?
        |        LIMIT 1
        |    
        """.trimMargin()
    // The first flag marks the work as read-only and the second keeps it out of a transaction;
    // writes in this class pass the opposite pair.
    return performSuspending(database, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filePath)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "file_path")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "page_count")
        val _columnIndexOfSampleStatus: Int = getColumnIndexOrThrow(_stmt, "sample_status")
        val _columnIndexOfOrderedOcrModelCandidates: Int = getColumnIndexOrThrow(_stmt,
            "ordered_ocr_model_candidates")
        val _columnIndexOfEngineId: Int = getColumnIndexOrThrow(_stmt, "engine_id")
        val _columnIndexOfEngineVersion: Int = getColumnIndexOrThrow(_stmt, "engine_version")
        val _columnIndexOfConfigSignature: Int = getColumnIndexOrThrow(_stmt, "config_signature")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: PdfOcrDocumentEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpPageCount: Int
          // SQLite integers come back as Long and toInt() keeps only the low 32 bits, so a stored
          // 4294967301 (2^32 + 5) would read as 5.
          _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          val _tmpSampleStatus: Int
          _tmpSampleStatus = _stmt.getLong(_columnIndexOfSampleStatus).toInt()
          val _tmpOrderedOcrModelCandidates: String?
          if (_stmt.isNull(_columnIndexOfOrderedOcrModelCandidates)) {
            _tmpOrderedOcrModelCandidates = null
          } else {
            _tmpOrderedOcrModelCandidates = _stmt.getText(_columnIndexOfOrderedOcrModelCandidates)
          }
          val _tmpEngineId: String?
          if (_stmt.isNull(_columnIndexOfEngineId)) {
            _tmpEngineId = null
          } else {
            _tmpEngineId = _stmt.getText(_columnIndexOfEngineId)
          }
          val _tmpEngineVersion: String?
          if (_stmt.isNull(_columnIndexOfEngineVersion)) {
            _tmpEngineVersion = null
          } else {
            _tmpEngineVersion = _stmt.getText(_columnIndexOfEngineVersion)
          }
          val _tmpConfigSignature: String?
          if (_stmt.isNull(_columnIndexOfConfigSignature)) {
            _tmpConfigSignature = null
          } else {
            _tmpConfigSignature = _stmt.getText(_columnIndexOfConfigSignature)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              PdfOcrDocumentEntity(_tmpId,_tmpFilePath,_tmpPageCount,_tmpSampleStatus,_tmpOrderedOcrModelCandidates,_tmpEngineId,_tmpEngineVersion,_tmpConfigSignature,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Re-runs the same lookup whenever pdf_ocr_documents is invalidated and emits null while no row
   * exists; writes that touch only pdf_ocr_pages do not trigger a new emission.
   */
  public override fun observeDocument(filePath: String): Flow<PdfOcrDocumentEntity?> {
    val _sql: String = """
        |
        |        SELECT * FROM pdf_ocr_documents
        |        WHERE file_path = ?
        |        LIMIT 1
        |    
        """.trimMargin()
    // The false flag asks for a writable-capable connection rather than a read-only one, and the
    // array lists the tables whose changes re-trigger the query.
    return createFlow(database, false, arrayOf("pdf_ocr_documents")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filePath)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "file_path")
        val _columnIndexOfPageCount: Int = getColumnIndexOrThrow(_stmt, "page_count")
        val _columnIndexOfSampleStatus: Int = getColumnIndexOrThrow(_stmt, "sample_status")
        val _columnIndexOfOrderedOcrModelCandidates: Int = getColumnIndexOrThrow(_stmt,
            "ordered_ocr_model_candidates")
        val _columnIndexOfEngineId: Int = getColumnIndexOrThrow(_stmt, "engine_id")
        val _columnIndexOfEngineVersion: Int = getColumnIndexOrThrow(_stmt, "engine_version")
        val _columnIndexOfConfigSignature: Int = getColumnIndexOrThrow(_stmt, "config_signature")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: PdfOcrDocumentEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpPageCount: Int
          _tmpPageCount = _stmt.getLong(_columnIndexOfPageCount).toInt()
          val _tmpSampleStatus: Int
          _tmpSampleStatus = _stmt.getLong(_columnIndexOfSampleStatus).toInt()
          val _tmpOrderedOcrModelCandidates: String?
          if (_stmt.isNull(_columnIndexOfOrderedOcrModelCandidates)) {
            _tmpOrderedOcrModelCandidates = null
          } else {
            _tmpOrderedOcrModelCandidates = _stmt.getText(_columnIndexOfOrderedOcrModelCandidates)
          }
          val _tmpEngineId: String?
          if (_stmt.isNull(_columnIndexOfEngineId)) {
            _tmpEngineId = null
          } else {
            _tmpEngineId = _stmt.getText(_columnIndexOfEngineId)
          }
          val _tmpEngineVersion: String?
          if (_stmt.isNull(_columnIndexOfEngineVersion)) {
            _tmpEngineVersion = null
          } else {
            _tmpEngineVersion = _stmt.getText(_columnIndexOfEngineVersion)
          }
          val _tmpConfigSignature: String?
          if (_stmt.isNull(_columnIndexOfConfigSignature)) {
            _tmpConfigSignature = null
          } else {
            _tmpConfigSignature = _stmt.getText(_columnIndexOfConfigSignature)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              PdfOcrDocumentEntity(_tmpId,_tmpFilePath,_tmpPageCount,_tmpSampleStatus,_tmpOrderedOcrModelCandidates,_tmpEngineId,_tmpEngineVersion,_tmpConfigSignature,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only rows in pdf_ocr_documents for the path and reports nothing back, so deleting a
   * missing path is silent; page rows are not touched by this statement.
   */
  public override suspend fun deleteDocument(filePath: String): Unit = performSuspending(database,
      false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM pdf_ocr_documents
        |        WHERE file_path = ?
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, filePath)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Inserts the whole list inside one transaction, so a failure on any page leaves none of the
   * list written; an empty list writes nothing.
   */
  public override suspend fun insertPages(pages: List<PdfOcrPageEntity>): Unit = performSuspending(database, false, true) { _connection ->
    pageAdapter.insert(_connection, pages)
  }

  /**
   * Counts the pages for the path whose status column equals 2 and totals the character length of
   * their text; for example, texts "abc", NULL and "de" give a count of 3 and a total of 5.
   */
  public override suspend fun getDocumentWithPages(filePath: String): PdfOcrPlaybackTextStatsRecord {
    // The inner COALESCE makes NULL text count as length 0, and the outer one turns the SUM over
    // zero matching rows, which is NULL, into 0.
    val _sql: String = """
        |
        |        SELECT COUNT(*) AS successful_page_count,
        |               COALESCE(SUM(LENGTH(COALESCE(text, ''))), 0)
        |                   AS successful_text_char_count
        |        FROM pdf_ocr_pages
        |        WHERE file_path = ?
        |          AND status = 2
        |    
        """.trimMargin()
    return performSuspending(database, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filePath)
        val _result: PdfOcrPlaybackTextStatsRecord
        // An aggregate query without GROUP BY yields exactly one row even when nothing matches, so
        // step() returns true and an unknown path gives 0 and 0.
        if (_stmt.step()) {
          val _tmpSuccessfulPageCount: Int
          // Columns are read by position because the SELECT fixes their order: the page count
          // first, then the character total.
          _tmpSuccessfulPageCount = _stmt.getLong(0).toInt()
          val _tmpSuccessfulTextCharCount: Long
          _tmpSuccessfulTextCharCount = _stmt.getLong(1)
          _result = PdfOcrPlaybackTextStatsRecord(_tmpSuccessfulPageCount,_tmpSuccessfulTextCharCount)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <org.readium.r2.shared.`data`.db.model.PdfOcrPlaybackTextStatsRecord>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun deleteOcrCache(filePath: String) {
    return performInTransactionSuspending(database) {
      // If the default body throws, the surrounding transaction is rolled back, so none of its
      // writes stay applied.
      super@PdfOcrDao_Impl.deleteOcrCache(filePath = filePath)
    }
  }

  // Runs the interface's default implementation inside a single transaction.
  public override suspend fun upsertPages(pages: List<PdfOcrPageEntity>) {
    return performInTransactionSuspending(database) {
      // Any reads and writes the default body makes see one consistent state, and they commit
      // together or not at all.
      super@PdfOcrDao_Impl.upsertPages(pages = pages)
    }
  }

  public companion object {
    /**
     * The entities map only to integers, reals and text, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }

  init {
    this.documentAdapter = object : EntityInsertAdapter<PdfOcrDocumentEntity>() {
      // nullif(?, 0) sends an id of 0 to the table as NULL instead of 0, while any other id is
      // stored as given.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pdf_ocr_documents` (`id`,`file_path`,`page_count`,`sample_status`,`ordered_ocr_model_candidates`,`engine_id`,`engine_version`,`config_signature`,`created_at`,`updated_at`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 10 must follow the column order in createQuery, so adding or
      // reordering a column means changing both; each nullable field binds NULL explicitly.
      protected override fun bind(statement: SQLiteStatement, entity: PdfOcrDocumentEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.filePath)
        statement.bindLong(3, entity.pageCount.toLong())
        statement.bindLong(4, entity.sampleStatus.toLong())
        if (entity.orderedOcrModelCandidates == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, entity.orderedOcrModelCandidates)
        }
        if (entity.engineId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, entity.engineId)
        }
        if (entity.engineVersion == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, entity.engineVersion)
        }
        if (entity.configSignature == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, entity.configSignature)
        }
        statement.bindLong(9, entity.createdAt)
        statement.bindLong(10, entity.updatedAt)
      }
    }
    this.pageAdapter = object : EntityInsertAdapter<PdfOcrPageEntity>() {
      // Thirteen positional parameters match the thirteen listed columns; unlike the document
      // adapter there is no id column and no nullif.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pdf_ocr_pages` (`file_path`,`page_index`,`text`,`language`,`recognizer_model`,`bounding_boxes_json`,`tts_profile_version`,`tts_profile_json`,`page_width`,`page_height`,`status`,`error_message`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PdfOcrPageEntity) {
        statement.bindText(1, entity.filePath)
        statement.bindLong(2, entity.pageIndex.toLong())
        if (entity.text == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, entity.text)
        }
        if (entity.language == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, entity.language)
        }
        if (entity.recognizerModel == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, entity.recognizerModel)
        }
        if (entity.boundingBoxesJson == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, entity.boundingBoxesJson)
        }
        if (entity.ttsProfileVersion == null) {
          statement.bindNull(7)
        } else {
          // The nullable Int is widened to Long for binding; getOcrPageStatuses and getPage narrow
          // it back with toInt().
          statement.bindLong(7, entity.ttsProfileVersion.toLong())
        }
        if (entity.ttsProfileJson == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, entity.ttsProfileJson)
        }
        if (entity.pageWidth == null) {
          statement.bindNull(9)
        } else {
          // Float is widened to Double for storage and narrowed back in getPage; Float to Double
          // is exact, so a width of 612.5f comes back as 612.5f.
          statement.bindDouble(9, entity.pageWidth.toDouble())
        }
        if (entity.pageHeight == null) {
          statement.bindNull(10)
        } else {
          statement.bindDouble(10, entity.pageHeight.toDouble())
        }
        statement.bindLong(11, entity.status.toLong())
        if (entity.errorMessage == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, entity.errorMessage)
        }
        statement.bindLong(13, entity.updatedAt)
      }
    }
  }

  /**
   * Removes every page row for the path in a writable transaction and reports no count; an unknown
   * path deletes nothing.
   */
  public override suspend fun deletePages(filePath: String): Unit = performSuspending(database,
      false, true) { _connection ->
    val _sql: String = """
        |
        |        DELETE FROM pdf_ocr_pages
        |        WHERE file_path = ?
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, filePath)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists the pages for the path whose status column equals 2, in ascending page order, with their
   * TTS profile fields and updated_at; the result is an empty list when none match.
   */
  public override suspend fun getOcrPageStatuses(filePath: String): List<PdfOcrPlaybackTextRecord> {
    val _sql: String = """
        |
        |        SELECT page_index,
        |               tts_profile_version,
        |               tts_profile_json,
        |               updated_at
        |        FROM pdf_ocr_pages
        |        WHERE file_path = ?
        |          AND status = 2
        |        ORDER BY page_index ASC
        |    
        """.trimMargin()
    return performSuspending(database, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filePath)
        // Fixed indexes work here because the SELECT names its four columns in this order;
        // changing the column list means updating these.
        val _columnIndexOfPageIndex: Int = 0
        val _columnIndexOfTtsProfileVersion: Int = 1
        val _columnIndexOfTtsProfileJson: Int = 2
        val _columnIndexOfUpdatedAt: Int = 3
        val _result: MutableList<PdfOcrPlaybackTextRecord> = mutableListOf()
        while (_stmt.step()) {
          val _item: PdfOcrPlaybackTextRecord
          val _tmpPageIndex: Int
          _tmpPageIndex = _stmt.getLong(_columnIndexOfPageIndex).toInt()
          val _tmpTtsProfileVersion: Int?
          if (_stmt.isNull(_columnIndexOfTtsProfileVersion)) {
            _tmpTtsProfileVersion = null
          } else {
            _tmpTtsProfileVersion = _stmt.getLong(_columnIndexOfTtsProfileVersion).toInt()
          }
          val _tmpTtsProfileJson: String?
          if (_stmt.isNull(_columnIndexOfTtsProfileJson)) {
            _tmpTtsProfileJson = null
          } else {
            _tmpTtsProfileJson = _stmt.getText(_columnIndexOfTtsProfileJson)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _item = PdfOcrPlaybackTextRecord(_tmpPageIndex,_tmpTtsProfileVersion,_tmpTtsProfileJson,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the language of the lowest-indexed page with status 2 whose language is neither NULL
   * nor empty, or null when no page qualifies.
   */
  public override suspend fun getDocumentFingerprint(filePath: String): String? {
    val _sql: String = """
        |
        |        SELECT language FROM pdf_ocr_pages
        |        WHERE file_path = ?
        |          AND status = 2
        |          AND language IS NOT NULL
        |          AND language != ''
        |        ORDER BY page_index ASC LIMIT 1
        |    
        """.trimMargin()
    return performSuspending(database, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filePath)
        val _result: String?
        if (_stmt.step()) {
          val _tmp: String?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(0)
          }
          _result = _tmp
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes a new TTS profile for one page only if the page still has the updated_at and profile
   * the caller read earlier. The result is the number of changed rows: 1 on success, and 0 when
   * the page is missing or any expected value differs.
   */
  public override suspend fun updatePageIfUnchanged(
    filePath: String,
    pageIndex: Int,
    profileVersion: Int,
    profileJson: String,
    expectedPageUpdatedAt: Long,
    expectedProfileVersion: Int?,
    expectedProfileJson: String?
  ): Int = performSuspending(database, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE pdf_ocr_pages
        |        SET tts_profile_version = ?,
        |            tts_profile_json = ?
        |        WHERE file_path = ?
        |          AND page_index = ?
        |          AND updated_at = ?
        |          AND tts_profile_version IS ?
        |          AND tts_profile_json IS ?
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // Tracing a case: the caller read updated_at 100 with a null profile version and JSON and
    // writes version 3. The first call matches and returns 1. A second call with the same
    // expectations returns 0 because the stored version is now 3, so `IS NULL` fails; updated_at
    // itself is left unchanged by this statement.
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, profileVersion.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, profileJson)
      _argIndex = 3
      _stmt.bindText(_argIndex, filePath)
      _argIndex = 4
      _stmt.bindLong(_argIndex, pageIndex.toLong())
      _argIndex = 5
      _stmt.bindLong(_argIndex, expectedPageUpdatedAt)
      _argIndex = 6
      if (expectedProfileVersion == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, expectedProfileVersion.toLong())
      }
      _argIndex = 7
      if (expectedProfileJson == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, expectedProfileJson)
      }
      _stmt.step()
      // Reads the change count of the statement just stepped on this same connection, so it must
      // run right after step() and before any other write on the connection.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites the sampling fields and updated_at of an existing document row, leaving page_count
   * and created_at as stored; it never inserts, so it returns 0 when no row exists for the path.
   */
  public override suspend fun updateDocumentSampleResult(
    filePath: String,
    sampleStatus: Int,
    orderedOcrModelCandidates: String?,
    engineId: String?,
    engineVersion: String?,
    configSignature: String?,
    updatedAt: Long
  ): Int = performSuspending(database, false, true) { _connection ->
    val _sql: String = """
        |
        |        UPDATE pdf_ocr_documents
        |        SET sample_status = ?,
        |            ordered_ocr_model_candidates = ?,
        |            engine_id = ?,
        |            engine_version = ?,
        |            config_signature = ?,
        |            updated_at = ?
        |        WHERE file_path = ?
        |    
        """.trimMargin()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, sampleStatus.toLong())
      _argIndex = 2
      // Each nullable argument binds NULL explicitly, so passing null clears that column rather
      // than keeping its old value.
      if (orderedOcrModelCandidates == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, orderedOcrModelCandidates)
      }
      _argIndex = 3
      if (engineId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, engineId)
      }
      _argIndex = 4
      if (engineVersion == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, engineVersion)
      }
      _argIndex = 5
      if (configSignature == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, configSignature)
      }
      _argIndex = 6
      _stmt.bindLong(_argIndex, updatedAt)
      _argIndex = 7
      _stmt.bindText(_argIndex, filePath)
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Fetches one page row by file path and page index, or null if absent; columns are resolved by
   * name because of SELECT *, as in getDocument.
   */
  public override suspend fun getPage(filePath: String, pageIndex: Int): PdfOcrPageEntity? {
    val _sql: String = """
        |
        |        SELECT * FROM pdf_ocr_pages
        |        WHERE file_path = ?
        |          AND page_index = ?
        |        LIMIT 1
        |    
        """.trimMargin()
    return performSuspending(database, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filePath)
        _argIndex = 2
        _stmt.bindLong(_argIndex, pageIndex.toLong())
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "file_path")
        val _columnIndexOfPageIndex: Int = getColumnIndexOrThrow(_stmt, "page_index")
        val _columnIndexOfText: Int = getColumnIndexOrThrow(_stmt, "text")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfRecognizerModel: Int = getColumnIndexOrThrow(_stmt, "recognizer_model")
        val _columnIndexOfBoundingBoxesJson: Int = getColumnIndexOrThrow(_stmt,
            "bounding_boxes_json")
        val _columnIndexOfTtsProfileVersion: Int = getColumnIndexOrThrow(_stmt,
            "tts_profile_version")
        val _columnIndexOfTtsProfileJson: Int = getColumnIndexOrThrow(_stmt, "tts_profile_json")
        val _columnIndexOfPageWidth: Int = getColumnIndexOrThrow(_stmt, "page_width")
        val _columnIndexOfPageHeight: Int = getColumnIndexOrThrow(_stmt, "page_height")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfErrorMessage: Int = getColumnIndexOrThrow(_stmt, "error_message")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: PdfOcrPageEntity?
        if (_stmt.step()) {
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpPageIndex: Int
          _tmpPageIndex = _stmt.getLong(_columnIndexOfPageIndex).toInt()
          val _tmpText: String?
          if (_stmt.isNull(_columnIndexOfText)) {
            _tmpText = null
          } else {
            _tmpText = _stmt.getText(_columnIndexOfText)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          val _tmpRecognizerModel: String?
          if (_stmt.isNull(_columnIndexOfRecognizerModel)) {
            _tmpRecognizerModel = null
          } else {
            _tmpRecognizerModel = _stmt.getText(_columnIndexOfRecognizerModel)
          }
          val _tmpBoundingBoxesJson: String?
          if (_stmt.isNull(_columnIndexOfBoundingBoxesJson)) {
            _tmpBoundingBoxesJson = null
          } else {
            _tmpBoundingBoxesJson = _stmt.getText(_columnIndexOfBoundingBoxesJson)
          }
          val _tmpTtsProfileVersion: Int?
          if (_stmt.isNull(_columnIndexOfTtsProfileVersion)) {
            _tmpTtsProfileVersion = null
          } else {
            _tmpTtsProfileVersion = _stmt.getLong(_columnIndexOfTtsProfileVersion).toInt()
          }
          val _tmpTtsProfileJson: String?
          if (_stmt.isNull(_columnIndexOfTtsProfileJson)) {
            _tmpTtsProfileJson = null
          } else {
            _tmpTtsProfileJson = _stmt.getText(_columnIndexOfTtsProfileJson)
          }
          val _tmpPageWidth: Float?
          if (_stmt.isNull(_columnIndexOfPageWidth)) {
            _tmpPageWidth = null
          } else {
            // Real columns come back as Double and are narrowed to Float to match the entity,
            // mirroring the widening done by the page adapter.
            _tmpPageWidth = _stmt.getDouble(_columnIndexOfPageWidth).toFloat()
          }
          val _tmpPageHeight: Float?
          if (_stmt.isNull(_columnIndexOfPageHeight)) {
            _tmpPageHeight = null
          } else {
            _tmpPageHeight = _stmt.getDouble(_columnIndexOfPageHeight).toFloat()
          }
          val _tmpStatus: Int
          _tmpStatus = _stmt.getLong(_columnIndexOfStatus).toInt()
          val _tmpErrorMessage: String?
          if (_stmt.isNull(_columnIndexOfErrorMessage)) {
            _tmpErrorMessage = null
          } else {
            _tmpErrorMessage = _stmt.getText(_columnIndexOfErrorMessage)
          }
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // Constructor arguments are positional, so their order must match the parameter order of
          // PdfOcrPageEntity.
          _result =
              PdfOcrPageEntity(_tmpFilePath,_tmpPageIndex,_tmpText,_tmpLanguage,_tmpRecognizerModel,_tmpBoundingBoxesJson,_tmpTtsProfileVersion,_tmpTtsProfileJson,_tmpPageWidth,_tmpPageHeight,_tmpStatus,_tmpErrorMessage,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }
}
