package org.readium.r2.shared.data.db.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import javax.`annotation`.processing.Generated
import org.readium.r2.shared.data.db.entity.BookChapterEntity
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName")
@Generated(value = ["androidx.room.RoomProcessor"])
internal class BookChapterDaoImpl(
  __db: RoomDatabase
) : BookChapterDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfBookChapterEntity: EntityInsertAdapter<BookChapterEntity>

  init {
    this.__db = __db
    this.__insertAdapterOfBookChapterEntity = object : EntityInsertAdapter<BookChapterEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `book_chapters` (`id`,`title`,`beforeTitleContent`,`is_preface`,`is_generated_without_pattern`,`book_id`,`chapter_index`,`word_count`,`chapter_byte_start_offset_in_book`,`chapter_byte_end_offset_in_book`,`chapter_char_start_offset_in_book`,`chapter_char_end_offset_in_book`,`parent_id`,`level`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BookChapterEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.beforeTitleContent)
        val _tmp: Int = if (entity.isPreface) 1 else 0
        statement.bindLong(4, _tmp.toLong())
        val _tmp_1: Int = if (entity.isGeneratedWithoutPattern) 1 else 0
        statement.bindLong(5, _tmp_1.toLong())
        statement.bindLong(6, entity.bookId)
        statement.bindLong(7, entity.chapterIndex.toLong())
        val _tmpWordCount: Int? = entity.wordCount
        if (_tmpWordCount == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpWordCount.toLong())
        }
        val _tmpChapterByteStartOffsetInBook: Long? = entity.chapterByteStartOffsetInBook
        if (_tmpChapterByteStartOffsetInBook == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpChapterByteStartOffsetInBook)
        }
        val _tmpChapterByteEndOffsetInBook: Long? = entity.chapterByteEndOffsetInBook
        if (_tmpChapterByteEndOffsetInBook == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpChapterByteEndOffsetInBook)
        }
        val _tmpChapterCharStartOffsetInBook: Long? = entity.chapterCharStartOffsetInBook
        if (_tmpChapterCharStartOffsetInBook == null) {
          statement.bindNull(11)
        } else {
          statement.bindLong(11, _tmpChapterCharStartOffsetInBook)
        }
        val _tmpChapterCharEndOffsetInBook: Long? = entity.chapterCharEndOffsetInBook
        if (_tmpChapterCharEndOffsetInBook == null) {
          statement.bindNull(12)
        } else {
          statement.bindLong(12, _tmpChapterCharEndOffsetInBook)
        }
        val _tmpParentId: Long? = entity.parentId
        if (_tmpParentId == null) {
          statement.bindNull(13)
        } else {
          statement.bindLong(13, _tmpParentId)
        }
        statement.bindLong(14, entity.level.toLong())
      }
    }
  }

  public override suspend fun insertChapters(chapters: List<BookChapterEntity>): List<Long> =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfBookChapterEntity.insertAndReturnIdsList(_connection, chapters)
  }

  public override suspend fun getChapters(bookId: Long): List<BookChapterEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM book_chapters
        |        WHERE book_id = ?
        |        ORDER BY chapter_index ASC
        |    
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bookId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfBeforeTitleContent: Int = getColumnIndexOrThrow(_stmt, "beforeTitleContent")
        val _columnIndexOfIsPreface: Int = getColumnIndexOrThrow(_stmt, "is_preface")
        val _columnIndexOfIsGeneratedWithoutPattern: Int = getColumnIndexOrThrow(_stmt,
            "is_generated_without_pattern")
        val _columnIndexOfBookId: Int = getColumnIndexOrThrow(_stmt, "book_id")
        val _columnIndexOfChapterIndex: Int = getColumnIndexOrThrow(_stmt, "chapter_index")
        val _columnIndexOfWordCount: Int = getColumnIndexOrThrow(_stmt, "word_count")
        val _columnIndexOfChapterByteStartOffsetInBook: Int = getColumnIndexOrThrow(_stmt,
            "chapter_byte_start_offset_in_book")
        val _columnIndexOfChapterByteEndOffsetInBook: Int = getColumnIndexOrThrow(_stmt,
            "chapter_byte_end_offset_in_book")
        val _columnIndexOfChapterCharStartOffsetInBook: Int = getColumnIndexOrThrow(_stmt,
            "chapter_char_start_offset_in_book")
        val _columnIndexOfChapterCharEndOffsetInBook: Int = getColumnIndexOrThrow(_stmt,
            "chapter_char_end_offset_in_book")
        val _columnIndexOfParentId: Int = getColumnIndexOrThrow(_stmt, "parent_id")
        val _columnIndexOfLevel: Int = getColumnIndexOrThrow(_stmt, "level")
        val _result: MutableList<BookChapterEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BookChapterEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpBeforeTitleContent: String
          _tmpBeforeTitleContent = _stmt.getText(_columnIndexOfBeforeTitleContent)
          val _tmpIsPreface: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsPreface).toInt()
          _tmpIsPreface = _tmp != 0
          val _tmpIsGeneratedWithoutPattern: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsGeneratedWithoutPattern).toInt()
          _tmpIsGeneratedWithoutPattern = _tmp_1 != 0
          val _tmpBookId: Long
          _tmpBookId = _stmt.getLong(_columnIndexOfBookId)
          val _tmpChapterIndex: Int
          _tmpChapterIndex = _stmt.getLong(_columnIndexOfChapterIndex).toInt()
          val _tmpWordCount: Int?
          if (_stmt.isNull(_columnIndexOfWordCount)) {
            _tmpWordCount = null
          } else {
            _tmpWordCount = _stmt.getLong(_columnIndexOfWordCount).toInt()
          }
          val _tmpChapterByteStartOffsetInBook: Long?
          if (_stmt.isNull(_columnIndexOfChapterByteStartOffsetInBook)) {
            _tmpChapterByteStartOffsetInBook = null
          } else {
            _tmpChapterByteStartOffsetInBook = _stmt.getLong(_columnIndexOfChapterByteStartOffsetInBook)
          }
          val _tmpChapterByteEndOffsetInBook: Long?
          if (_stmt.isNull(_columnIndexOfChapterByteEndOffsetInBook)) {
            _tmpChapterByteEndOffsetInBook = null
          } else {
            _tmpChapterByteEndOffsetInBook = _stmt.getLong(_columnIndexOfChapterByteEndOffsetInBook)
          }
          val _tmpChapterCharStartOffsetInBook: Long?
          if (_stmt.isNull(_columnIndexOfChapterCharStartOffsetInBook)) {
            _tmpChapterCharStartOffsetInBook = null
          } else {
            _tmpChapterCharStartOffsetInBook =
                _stmt.getLong(_columnIndexOfChapterCharStartOffsetInBook)
          }
          val _tmpChapterCharEndOffsetInBook: Long?
          if (_stmt.isNull(_columnIndexOfChapterCharEndOffsetInBook)) {
            _tmpChapterCharEndOffsetInBook = null
          } else {
            _tmpChapterCharEndOffsetInBook =
                _stmt.getLong(_columnIndexOfChapterCharEndOffsetInBook)
          }
          val _tmpParentId: Long?
          if (_stmt.isNull(_columnIndexOfParentId)) {
            _tmpParentId = null
          } else {
            _tmpParentId = _stmt.getLong(_columnIndexOfParentId)
          }
          val _tmpLevel: Int
          _tmpLevel = _stmt.getLong(_columnIndexOfLevel).toInt()
          _item = BookChapterEntity(_tmpId,_tmpTitle,_tmpBeforeTitleContent,_tmpIsPreface,_tmpIsGeneratedWithoutPattern,_tmpBookId,_tmpChapterIndex,_tmpWordCount,_tmpChapterByteStartOffsetInBook,_tmpChapterByteEndOffsetInBook,_tmpChapterCharStartOffsetInBook,_tmpChapterCharEndOffsetInBook,_tmpParentId,_tmpLevel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteChapters(bookId: Long): Unit {
    val _sql: String = """
        |
        |        DELETE FROM book_chapters
        |        WHERE book_id = ?
        |    
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bookId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
