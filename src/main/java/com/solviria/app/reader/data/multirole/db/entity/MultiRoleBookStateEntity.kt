/*
 * Room entity caching multi-role state per book, with one row per bookId. The shared parse status
 * and the update time are required. The content resource, language, progress, remaining time,
 * position and chapter are nullable.
 */
package com.solviria.app.reader.data.multirole.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The nullable fields default to null, so a row can be built from just bookId, sharedParseStatus
 * and updatedAt.
 */
@Entity(tableName = MultiRoleBookStateEntity.TABLE_NAME)
data class MultiRoleBookStateEntity(
    @PrimaryKey
    @ColumnInfo(name = COLUMN_BOOK_ID)
    val bookId: String,
    @ColumnInfo(name = COLUMN_CONTENT_RESOURCE_ID)
    val contentResourceId: String? = null,
    @ColumnInfo(name = COLUMN_LANG)
    val lang: String? = null,
    @ColumnInfo(name = COLUMN_SHARED_PARSE_STATUS)
    val sharedParseStatus: String,
    @ColumnInfo(name = COLUMN_PROGRESS_PERCENT)
    val progressPercent: Int? = null,
    @ColumnInfo(name = COLUMN_ESTIMATED_REMAINING_SECONDS)
    val estimatedRemainingSeconds: Int? = null,
    @ColumnInfo(name = COLUMN_POSITION)
    val position: String? = null,
    @ColumnInfo(name = COLUMN_CHAPTER_ID)
    val chapterId: String? = null,
    @ColumnInfo(name = COLUMN_UPDATED_AT)
    val updatedAt: Long
) {
    /**
     * The column names are kept here so that the DAO's SQL strings and the schema use the same
     * values.
     */
    companion object {
        const val TABLE_NAME = "multi_role_book_state"
        const val COLUMN_BOOK_ID = "book_id"
        const val COLUMN_CONTENT_RESOURCE_ID = "content_resource_id"
        const val COLUMN_LANG = "lang"
        const val COLUMN_SHARED_PARSE_STATUS = "shared_parse_status"
        const val COLUMN_PROGRESS_PERCENT = "progress_percent"
        const val COLUMN_ESTIMATED_REMAINING_SECONDS = "estimated_remaining_seconds"
        const val COLUMN_POSITION = "position"
        const val COLUMN_CHAPTER_ID = "chapter_id"
        const val COLUMN_UPDATED_AT = "updated_at"
    }
}
