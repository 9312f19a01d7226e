/*
 * Holds one cached chapter per book ID and chapter URL, with its title, encoded payload, payload
 * version, text length, an optional suggest fingerprint and two timestamps. Each row keeps the
 * payload version it was written with, which defaults to CURRENT_PAYLOAD_SCHEMA_VERSION when the
 * object is built in Kotlin.
 */
package com.solviria.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * With a composite key, one chapter URL under two book IDs gives two rows, while a repeated pair
 * of both values names the same row.
 */
@Entity(
    tableName = RaldeVanChapterCacheEntity.TABLE_NAME,
    primaryKeys = [RaldeVanChapterCacheEntity.COLUMN_BOOK_ID, RaldeVanChapterCacheEntity.COLUMN_CHAPTER_URL]
)
/**
 * The payload version column's SQL defaultValue is the literal 2, while the Kotlin default reads
 * CURRENT_PAYLOAD_SCHEMA_VERSION, so raising the version means changing both.
 */
data class RaldeVanChapterCacheEntity(
    @ColumnInfo(name = COLUMN_BOOK_ID)
    val bookId: String,
    @ColumnInfo(name = COLUMN_CHAPTER_URL)
    val chapterUrl: String,
    @ColumnInfo(name = COLUMN_CHAPTER_TITLE)
    val chapterTitle: String,
    // 编码后的章节 payload
    @ColumnInfo(name = COLUMN_PAYLOAD_JSON)
    val payloadJson: String,
    // 缓存层 payload 口径版本
    @ColumnInfo(name = COLUMN_PAYLOAD_SCHEMA_VERSION, defaultValue = "2")
    val payloadSchemaVersion: Int = CURRENT_PAYLOAD_SCHEMA_VERSION,
    @ColumnInfo(name = COLUMN_SUGGEST_FINGERPRINT)
    val suggestFingerprint: String? = null,
    @ColumnInfo(name = COLUMN_TEXT_LENGTH)
    val textLength: Int,
    @ColumnInfo(name = COLUMN_CACHED_AT)
    val cachedAt: Long,
    @ColumnInfo(name = COLUMN_LAST_ACCESS_AT)
    val lastAccessAt: Long
) {
    companion object {
        const val TABLE_NAME = "html_book_chapter_cache"
        const val COLUMN_BOOK_ID = "book_id"
        const val COLUMN_CHAPTER_URL = "chapter_url"
        const val COLUMN_CHAPTER_TITLE = "chapter_title"
        const val COLUMN_PAYLOAD_JSON = "payload_json"
        const val COLUMN_PAYLOAD_SCHEMA_VERSION = "payload_schema_version"
        const val COLUMN_SUGGEST_FINGERPRINT = "suggest_fingerprint"
        const val COLUMN_TEXT_LENGTH = "text_length"
        const val COLUMN_CACHED_AT = "cached_at"
        const val COLUMN_LAST_ACCESS_AT = "last_access_at"

        /**
         * 当前缓存层 payload 口径版本。
         */
        const val CURRENT_PAYLOAD_SCHEMA_VERSION = 2
    }
}
