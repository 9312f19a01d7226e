/*
 * Declares the Room table of book chapters, where each row describes one chapter of a book through
 * its book id and chapter index. A row can also carry a word count, byte and character offset
 * ranges within the book, a parent id and a level. The column names are kept as constants in the
 * companion, so the annotations and other code share one spelling.
 */
package org.readium.r2.shared.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(
  tableName = BookChapterEntity.TABLE_NAME,
)
/**
 * id defaults to 0 so that Room's autoGenerate assigns a new key on insert. beforeTitleContent,
 * isPreface, isGeneratedWithoutPattern and the two char offsets are var and can change after
 * construction, while the other fields, including both byte offsets, are fixed once built.
 */
public data class BookChapterEntity(
  @PrimaryKey(autoGenerate = true)
  @ColumnInfo(name = COLUMN_ID)
  public val id: Long = 0,
  @ColumnInfo(name = COLUMN_TITLE)
  public val title: String,
  @ColumnInfo(name = COLUMN_BEFORE_TITLE_CONTENT)
  public var beforeTitleContent: String = "",
  @ColumnInfo(name = COLUMN_IS_PREFACE)
  public var isPreface: Boolean = false,
  @ColumnInfo(name = IS_GENERATED_WITHOUT_PATTERN)
  public var isGeneratedWithoutPattern: Boolean = false,
  @ColumnInfo(name = COLUMN_BOOK_ID)
  public val bookId: Long,
  @ColumnInfo(name = COLUMN_CHAPTER_INDEX)
  public val chapterIndex: Int,
  @ColumnInfo(name = COLUMN_WORD_COUNT)
  public val wordCount: Int? = null,
  @ColumnInfo(name = CHAPTER_BYTE_START_OFFSET_IN_BOOK)
  public val chapterByteStartOffsetInBook: Long? = null,
  @ColumnInfo(name = CHAPTER_BYTE_END_OFFSET_IN_BOOK)
  public val chapterByteEndOffsetInBook: Long? = null,
  @ColumnInfo(name = CHAPTER_CHAR_START_OFFSET_IN_BOOK)
  public var chapterCharStartOffsetInBook: Long? = null,
  @ColumnInfo(name = CHAPTER_CHAR_END_OFFSET_IN_BOOK)
  public var chapterCharEndOffsetInBook: Long? = null,
  @ColumnInfo(name = COLUMN_PARENT_ID)
  public val parentId: Long? = null,
  @ColumnInfo(name = COLUMN_LEVEL)
  public val level: Int = 0,
) {
  /**
   * Each value is the exact SQLite column name, so changing one renames that column in the schema.
   */
  public companion object {
    public const val TABLE_NAME: String = "book_chapters"

    public const val COLUMN_ID: String = "id"

    public const val COLUMN_TITLE: String = "title"

    /**
     * Unlike the other names this one is camelCase, and the stored column is spelled exactly as
     * written here.
     */
    public const val COLUMN_BEFORE_TITLE_CONTENT: String = "beforeTitleContent"

    public const val COLUMN_IS_PREFACE: String = "is_preface"

    public const val IS_GENERATED_WITHOUT_PATTERN: String = "is_generated_without_pattern"

    public const val COLUMN_BOOK_ID: String = "book_id"

    public const val COLUMN_CHAPTER_INDEX: String = "chapter_index"

    public const val COLUMN_WORD_COUNT: String = "word_count"

    public const val CHAPTER_BYTE_START_OFFSET_IN_BOOK: String = "chapter_byte_start_offset_in_book"

    public const val CHAPTER_BYTE_END_OFFSET_IN_BOOK: String = "chapter_byte_end_offset_in_book"

    public const val CHAPTER_CHAR_START_OFFSET_IN_BOOK: String = "chapter_char_start_offset_in_book"

    public const val CHAPTER_CHAR_END_OFFSET_IN_BOOK: String = "chapter_char_end_offset_in_book"

    public const val COLUMN_PARENT_ID: String = "parent_id"

    public const val COLUMN_LEVEL: String = "level"
  }
}
