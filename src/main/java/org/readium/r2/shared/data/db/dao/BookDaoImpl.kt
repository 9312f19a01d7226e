/*
 * Implements the book DAO on Room's connection API: each public suspend method hands a block to
 * performSuspending, whose two boolean flags run reads as read-only and writes inside a
 * transaction. Whole-entity inserts and updates go through two nested adapters that hold the SQL
 * text and bind each BookEntity field by position. Lookups, language changes and deletions by file
 * path use private connection extensions in the companion that prepare, bind, step and close their
 * own statements. Both adapters are built once in init and reused by every insert and update on
 * this instance.
 */
package org.readium.r2.shared.data.db.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import org.readium.r2.shared.data.db.entity.BookEntity

@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
public class BookDaoImpl(
  private val `__db`: RoomDatabase,
) : BookDao {
  /**
   * Built once in init; its query text and its bind order must list the same eleven columns in the
   * same order.
   */
  private val `__insertionAdapterOfBookEntity`: EntityInsertAdapter<BookEntity>

  /**
   * Rows are matched by id, so the entity's id is bound both in the SET list and in the WHERE
   * clause.
   */
  private val `__updateAdapterOfBookEntity`: EntityDeleteOrUpdateAdapter<BookEntity>

  init {
    this.`__insertionAdapterOfBookEntity` = BookInsertionAdapter()
    this.`__updateAdapterOfBookEntity` = BookUpdateAdapter()
  }

  /**
   * Runs inside a write transaction and returns the SQLite row id of the inserted row, which is a
   * newly assigned id when book.id is 0.
   */
  override suspend fun insertBook(book: BookEntity): Long = performSuspending(__db, false,
      true) { _connection ->
    _connection.executeInsertBook(this@BookDaoImpl, book)
  }

  /**
   * Returns the number of rows changed: 1 when a row with book.id exists, or 0 when none does, in
   * which case nothing is written.
   */
  override suspend fun updateBook(book: BookEntity): Int = performSuspending(__db, false, true) { _connection ->
    _connection.executeUpdateBook(this@BookDaoImpl, book)
  }

  /**
   * Read-only and outside a transaction; returns null when no row has this path, and because of
   * LIMIT 1 returns only the first matching row when several do.
   */
  override suspend fun getBookByPath(filePath: String): BookEntity? = performSuspending(__db, true, false)
      { _connection ->
    _connection.executeGetBookByFilePath("SELECT * FROM books WHERE file_path = ? LIMIT 1", filePath)
  }

  /**
   * Changes only the language column; if no row matches the path, the table is left unchanged and
   * no error is raised.
   */
  override suspend fun updateLanguage(filePath: String, language: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    _connection.executeUpdateLanguage("UPDATE books SET language = ? WHERE file_path = ?", filePath,
        language)
  }

  /**
   * Removes every row whose file_path equals the argument; a path with no rows is a no-op.
   */
  override suspend fun deleteBook(filePath: String): Unit = performSuspending(__db, false, true)
      { _connection ->
    _connection.executeDeleteByFilePath("DELETE FROM books WHERE file_path = ?", filePath)
  }

  /**
   * With INSERT OR REPLACE, a row that conflicts with an existing one on a key or unique
   * constraint replaces that row instead of making the insert fail.
   */
  private class BookInsertionAdapter() : EntityInsertAdapter<BookEntity>() {
    // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new row id
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `books` (`id`,`file_path`,`title`,`file_md5`,`last_modified`,`file_length`,`charset`,`total_chapter_num`,`total_word_count`,`toc_rule`,`language`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

    /**
     * Placeholder numbers start at 1, and each nullable field is checked and bound as SQL NULL
     * when absent. Example: an entity with id 0 binds 0 at position 1, which nullif in the query
     * then turns into NULL.
     */
    protected override fun bind(statement: SQLiteStatement, entity: BookEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.filePath)
      val _tmpTitle: String? = entity.title
      if (_tmpTitle == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpTitle)
      }
      statement.bindText(4, entity.fileMd5)
      statement.bindLong(5, entity.lastModified)
      statement.bindLong(6, entity.length)
      val _tmpCharset: String? = entity.charset
      if (_tmpCharset == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpCharset)
      }
      // The Int chapter count is widened to Long because bindLong is the only integer binder used
      // here.
      statement.bindLong(8, entity.totalChapterNum.toLong())
      val _tmpTotalWordCount: Long? = entity.totalWordCount
      if (_tmpTotalWordCount == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpTotalWordCount)
      }
      val _tmpTocRule: String? = entity.tocRule
      if (_tmpTocRule == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpTocRule)
      }
      val _tmpLanguage: String? = entity.language
      if (_tmpLanguage == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpLanguage)
      }
    }
  }

  /**
   * Rewrites every column of the row whose id matches the entity; OR ABORT makes a constraint
   * violation abort the statement and undo its changes.
   */
  private class BookUpdateAdapter() : EntityDeleteOrUpdateAdapter<BookEntity>() {
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `books` SET `id` = ?,`file_path` = ?,`title` = ?,`file_md5` = ?,`last_modified` = ?,`file_length` = ?,`charset` = ?,`total_chapter_num` = ?,`total_word_count` = ?,`toc_rule` = ?,`language` = ? WHERE `id` = ?"

    /**
     * Positions 1 to 11 follow the SET list, and position 12 feeds the WHERE clause.
     */
    protected override fun bind(statement: SQLiteStatement, entity: BookEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.filePath)
      val _tmpTitle: String? = entity.title
      if (_tmpTitle == null) {
        statement.bindNull(3)
      } else {
        statement.bindText(3, _tmpTitle)
      }
      statement.bindText(4, entity.fileMd5)
      statement.bindLong(5, entity.lastModified)
      statement.bindLong(6, entity.length)
      val _tmpCharset: String? = entity.charset
      if (_tmpCharset == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpCharset)
      }
      statement.bindLong(8, entity.totalChapterNum.toLong())
      val _tmpTotalWordCount: Long? = entity.totalWordCount
      if (_tmpTotalWordCount == null) {
        statement.bindNull(9)
      } else {
        statement.bindLong(9, _tmpTotalWordCount)
      }
      val _tmpTocRule: String? = entity.tocRule
      if (_tmpTocRule == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpTocRule)
      }
      val _tmpLanguage: String? = entity.language
      if (_tmpLanguage == null) {
        statement.bindNull(11)
      } else {
        statement.bindText(11, _tmpLanguage)
      }
      // The same id is bound in the WHERE clause, so this update finds the row by its current id
      // and writes the same value back.
      statement.bindLong(12, entity.id)
    }
  }

  public companion object {
    /**
     * Every BookEntity column maps to Long, Int or String, so no type converters are needed.
     */
    public fun getRequiredTypeConverters(): List<KClass<*>> = emptyList()

    /**
     * Delegates to the shared insert adapter, which prepares the INSERT, binds the entity and
     * returns the inserted row id.
     */
    private fun SQLiteConnection.executeInsertBook(_dao: BookDaoImpl, book: BookEntity): Long {
      return _dao.__insertionAdapterOfBookEntity.insertAndReturnId(this, book)
    }

    /**
     * handle prepares the UPDATE, binds the entity and returns the count of changed rows.
     */
    private fun SQLiteConnection.executeUpdateBook(_dao: BookDaoImpl, book: BookEntity): Int {
      return _dao.__updateAdapterOfBookEntity.handle(this, book)
    }

    /**
     * Prepares the statement on this connection and closes it in finally, even when binding or
     * reading throws.
     */
    private fun SQLiteConnection.executeGetBookByFilePath(_sql: String, filePath: String): BookEntity? {
      val _stmt: SQLiteStatement = prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filePath)
        // Column positions are looked up by name once, before stepping, and a missing column
        // throws instead of letting the code read the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "file_path")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfFileMd5: Int = getColumnIndexOrThrow(_stmt, "file_md5")
        val _columnIndexOfLastModified: Int = getColumnIndexOrThrow(_stmt, "last_modified")
        val _columnIndexOfLength: Int = getColumnIndexOrThrow(_stmt, "file_length")
        val _columnIndexOfCharset: Int = getColumnIndexOrThrow(_stmt, "charset")
        val _columnIndexOfTotalChapterNum: Int = getColumnIndexOrThrow(_stmt, "total_chapter_num")
        val _columnIndexOfTotalWordCount: Int = getColumnIndexOrThrow(_stmt, "total_word_count")
        val _columnIndexOfTocRule: Int = getColumnIndexOrThrow(_stmt, "toc_rule")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _result: BookEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpTitle: String?
          if (_stmt.isNull(_columnIndexOfTitle)) {
            _tmpTitle = null
          } else {
            _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          }
          val _tmpFileMd5: String
          _tmpFileMd5 = _stmt.getText(_columnIndexOfFileMd5)
          val _tmpLastModified: Long
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified)
          val _tmpLength: Long
          _tmpLength = _stmt.getLong(_columnIndexOfLength)
          val _tmpCharset: String?
          if (_stmt.isNull(_columnIndexOfCharset)) {
            _tmpCharset = null
          } else {
            _tmpCharset = _stmt.getText(_columnIndexOfCharset)
          }
          val _tmpTotalChapterNum: Int
          // The column is read as Long and narrowed with toInt to fit the entity's Int field.
          _tmpTotalChapterNum = _stmt.getLong(_columnIndexOfTotalChapterNum).toInt()
          val _tmpTotalWordCount: Long?
          if (_stmt.isNull(_columnIndexOfTotalWordCount)) {
            _tmpTotalWordCount = null
          } else {
            _tmpTotalWordCount = _stmt.getLong(_columnIndexOfTotalWordCount)
          }
          val _tmpTocRule: String?
          if (_stmt.isNull(_columnIndexOfTocRule)) {
            _tmpTocRule = null
          } else {
            _tmpTocRule = _stmt.getText(_columnIndexOfTocRule)
          }
          val _tmpLanguage: String?
          if (_stmt.isNull(_columnIndexOfLanguage)) {
            _tmpLanguage = null
          } else {
            _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          }
          _result =
              BookEntity(_tmpId, _tmpFilePath, _tmpTitle, _tmpFileMd5, _tmpLastModified, _tmpLength,
              _tmpCharset, _tmpTotalChapterNum, _tmpTotalWordCount, _tmpTocRule, _tmpLanguage)
        } else {
          _result = null
        }
        return _result
      } finally {
        _stmt.close()
      }
    }

    /**
     * Binds language to the first placeholder and filePath to the second, matching the order in
     * the UPDATE text rather than the order of the parameters.
     */
    private fun SQLiteConnection.executeUpdateLanguage(
      _sql: String,
      filePath: String,
      language: String,
    ): Unit {
      val _stmt: SQLiteStatement = prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, language)
        _argIndex = 2
        _stmt.bindText(_argIndex, filePath)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }

    /**
     * A single step runs the DELETE, and the statement is closed in finally whether or not it
     * succeeds.
     */
    private fun SQLiteConnection.executeDeleteByFilePath(_sql: String, filePath: String): Unit {
      val _stmt: SQLiteStatement = prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, filePath)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }
}
