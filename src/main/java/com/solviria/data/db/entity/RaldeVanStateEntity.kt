/*
 * Maps one row per book in the html_book_state table, keyed by bookId. Each row holds the book's
 * source and site details, its table-of-contents and current-chapter URLs, a suggestion JSON with
 * its fingerprint, a TTS locator, player and online status, and several update timestamps. Only
 * book_id and book_source_id are required: nullable strings default to null, timestamps to 0 and
 * playerStatus to PLAYER_STATUS_UNSPECIFIED, so a row can be built from the two ids alone. The
 * companion constants give the table and column names that the Room annotations use.
 */
package com.solviria.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * HTML order-book 的聚合状态头。
 *
 * 语义说明：
 * - 以 bookId 为主键，记录书源、目录地址、当前章节、联想缓存、TTS 定位与各项更新时间。
 */
@Entity(tableName = RaldeVanStateEntity.TABLE_NAME)
data class RaldeVanStateEntity(
    @PrimaryKey
    @ColumnInfo(name = COLUMN_BOOK_ID)
    val bookId: String,

    @ColumnInfo(name = COLUMN_BOOK_SOURCE_ID)
    val bookSourceId: String,

    @ColumnInfo(name = COLUMN_SITE_CODE)
    val siteCode: String? = null,

    @ColumnInfo(name = COLUMN_LIBRARY)
    val library: String? = null,

    @ColumnInfo(name = COLUMN_LANGUAGE)
    val language: String? = null,

    @ColumnInfo(name = COLUMN_TOC_URL)
    val tocUrl: String? = null,

    @ColumnInfo(name = COLUMN_FIRST_CHAPTER_URL)
    val firstChapterUrl: String? = null,

    @ColumnInfo(name = COLUMN_CURRENT_CHAPTER_URL)
    val currentChapterUrl: String? = null,

    @ColumnInfo(name = COLUMN_CURRENT_CHAPTER_TITLE)
    val currentChapterTitle: String? = null,

    @ColumnInfo(name = COLUMN_SUGGEST_JSON)
    val suggestJson: String? = null,

    @ColumnInfo(name = COLUMN_SUGGEST_FINGERPRINT)
    val suggestFingerprint: String? = null,

    @ColumnInfo(name = COLUMN_TTS_LOCATOR)
    val ttsLocator: String? = null,

    @ColumnInfo(name = COLUMN_PLAYER_STATUS)
    val playerStatus: Int = PLAYER_STATUS_UNSPECIFIED,

    @ColumnInfo(name = COLUMN_ONLINE_STATUS)
    val onlineStatus: String? = null,

    @ColumnInfo(name = COLUMN_LAST_READ_AT)
    val lastReadAt: Long = 0L,

    @ColumnInfo(name = COLUMN_TOC_UPDATED_AT)
    val tocUpdatedAt: Long = 0L,

    @ColumnInfo(name = COLUMN_CHAPTER_CACHE_UPDATED_AT)
    val chapterCacheUpdatedAt: Long = 0L,

    @ColumnInfo(name = COLUMN_TTS_UPDATED_AT)
    val ttsUpdatedAt: Long = 0L,

    @ColumnInfo(name = COLUMN_UPDATED_AT)
    val updatedAt: Long = 0L
) {
    // These names must be compile-time constants because Room annotation arguments accept only
    // constants. Changing a value renames the table or column in the schema, so existing databases
    // would then need a migration.
    companion object {
        const val TABLE_NAME = "html_book_state"

        /**
         * This is the primary-key column, so at most one state row exists per bookId. Its name
         * matches the book_id column of html_book_toc_entry.
         */
        const val COLUMN_BOOK_ID = "book_id"
        const val COLUMN_BOOK_SOURCE_ID = "book_source_id"
        const val COLUMN_SITE_CODE = "site_code"
        const val COLUMN_LIBRARY = "library"
        const val COLUMN_LANGUAGE = "language"
        const val COLUMN_TOC_URL = "toc_url"
        const val COLUMN_FIRST_CHAPTER_URL = "first_chapter_url"
        const val COLUMN_CURRENT_CHAPTER_URL = "current_chapter_url"
        const val COLUMN_CURRENT_CHAPTER_TITLE = "current_chapter_title"
        const val COLUMN_SUGGEST_JSON = "suggest_json"
        const val COLUMN_SUGGEST_FINGERPRINT = "suggest_fingerprint"
        const val COLUMN_TTS_LOCATOR = "tts_locator"
        const val COLUMN_PLAYER_STATUS = "player_status"
        const val COLUMN_ONLINE_STATUS = "online_status"
        const val COLUMN_LAST_READ_AT = "last_read_at"
        const val COLUMN_TOC_UPDATED_AT = "toc_updated_at"
        const val COLUMN_CHAPTER_CACHE_UPDATED_AT = "chapter_cache_updated_at"
        const val COLUMN_TTS_UPDATED_AT = "tts_updated_at"
        const val COLUMN_UPDATED_AT = "updated_at"

        /**
         * This is the default for playerStatus, so a row saved without a status stores 0.
         */
        const val PLAYER_STATUS_UNSPECIFIED = 0
    }
}
