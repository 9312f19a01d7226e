/*
 * One row of the Room table "books": a book file keyed by its path, with its MD5 digest, size,
 * modification time and text details such as charset, chapter and word counts, table-of-contents
 * rule and language. The companion constants let the annotations and any queries share one
 * spelling of each name.
 */
package org.readium.r2.shared.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique file_path index allows at most one row per path, so a second insert with the same
 * path follows the DAO's conflict strategy; the MD5 index is not unique, so identical files at
 * different paths can coexist.
 */
@Entity(
    tableName = BookEntity.TABLE_NAME,
    indices = [
        Index(value = [BookEntity.COLUMN_FILE_PATH], unique = true),
        Index(value = [BookEntity.COLUMN_FILE_MD5])
    ]
)
/**
 * With autoGenerate, an id of 0 counts as unset, and SQLite assigns the next rowid on insert. The
 * defaultValue strings only set SQL column defaults; a Room insert writes every field, so new rows
 * get the Kotlin defaults.
 */
data class BookEntity(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(COLUMN_ID)
    val id: Long = 0L,

    @ColumnInfo(COLUMN_FILE_PATH)
    val filePath: String,

    @ColumnInfo(COLUMN_TITLE)
    val title: String?,

    @ColumnInfo(COLUMN_FILE_MD5)
    val fileMd5: String,

    @ColumnInfo(COLUMN_LAST_MODIFIED, defaultValue = "0")
    val lastModified: Long = 0L,

    @ColumnInfo(COLUMN_FILE_LENGTH, defaultValue = "0")
    val length: Long = 0L,

    /**
     * 文本文件编码格式（存储检测到的编码字符串）
     */
    @ColumnInfo(COLUMN_CHARSET, defaultValue = "")
    val charset: String? = null,

    @ColumnInfo(COLUMN_TOTAL_CHAPTER_NUM, defaultValue = "0")
    val totalChapterNum: Int = 0,

    /**
     * 总字数
     */
    @ColumnInfo(COLUMN_TOTAL_WORD_COUNT, defaultValue = "")
    val totalWordCount: Long? = null,

    @ColumnInfo(COLUMN_TOC_RULE, defaultValue = "")
    val tocRule: String? = null,

    /**
     * 书籍语言
     */
    @ColumnInfo(COLUMN_LANGUAGE, defaultValue = "")
    val language: String? = null
) {
    companion object {
        const val TABLE_NAME = "books"
        const val COLUMN_ID = "id"
        const val COLUMN_FILE_PATH = "file_path"
        const val COLUMN_TITLE = "title"
        const val COLUMN_FILE_MD5 = "file_md5"
        const val COLUMN_LAST_MODIFIED = "last_modified"
        const val COLUMN_FILE_LENGTH = "file_length"
        const val COLUMN_CHARSET = "charset"
        const val COLUMN_TOTAL_CHAPTER_NUM = "total_chapter_num"
        const val COLUMN_TOTAL_WORD_COUNT = "total_word_count"
        const val COLUMN_TOC_RULE = "toc_rule"
        const val COLUMN_LANGUAGE = "language"
    }
}
