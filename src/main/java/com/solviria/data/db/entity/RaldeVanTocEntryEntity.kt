/*
 * Maps one table-of-contents entry of a book to a row of html_book_toc_entry in which every column
 * is non-null. The key on book_id plus chapter_url and the unique index on book_id plus
 * chapter_index let each URL and each position occur at most once per book.
 */
package com.solviria.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index

/**
 * HTML order-book 的单条 TOC 目录项。
 *
 * - 以 bookId + chapterUrl 标识一条目录，chapterIndex 表示章节顺序。
 */
@Entity(
    tableName = RaldeVanTocEntryEntity.TABLE_NAME,
    primaryKeys = [
        RaldeVanTocEntryEntity.COLUMN_BOOK_ID,
        RaldeVanTocEntryEntity.COLUMN_CHAPTER_URL
    ],
    indices = [
        Index(
            value = [RaldeVanTocEntryEntity.COLUMN_BOOK_ID, RaldeVanTocEntryEntity.COLUMN_CHAPTER_INDEX],
            unique = true
        )
    ]
)
/**
 * Inserting (b1, urlA, 3) and then (b1, urlB, 3) breaks the unique index, while (b2, urlA, 3) does
 * not, because both rules are scoped by bookId.
 */
data class RaldeVanTocEntryEntity(
    @ColumnInfo(name = COLUMN_BOOK_ID)
    val bookId: String,

    @ColumnInfo(name = COLUMN_CHAPTER_URL)
    val chapterUrl: String,

    @ColumnInfo(name = COLUMN_CHAPTER_INDEX)
    val chapterIndex: Int,

    @ColumnInfo(name = COLUMN_CHAPTER_TITLE)
    val chapterTitle: String
) {
    companion object {
        const val TABLE_NAME = "html_book_toc_entry"

        const val COLUMN_BOOK_ID = "book_id"
        const val COLUMN_CHAPTER_URL = "chapter_url"
        const val COLUMN_CHAPTER_INDEX = "chapter_index"
        const val COLUMN_CHAPTER_TITLE = "chapter_title"
    }
}
