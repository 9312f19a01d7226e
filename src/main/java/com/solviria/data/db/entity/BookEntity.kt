/*
 * Defines the record for one row of the books table. The data class holds a book's metadata, file
 * locations, reading and TTS progress, pin, group and sync state. Its companion object names every
 * column and holds the ALTER TABLE statements that add the pinned, pin_time and group_id columns
 * to an existing table.
 */
package com.solviria.data.db.entity

import com.solviria.data.model.book.BookSource
import com.solviria.data.model.book.BookSyncState

/**
 * createdAt, updatedAt and orderTime default to the clock at construction, so each instance built
 * without them gets its own time. bookSource has no default and must always be passed, even when
 * it is null. bookSyncState stores the Int value of a BookSyncState and starts as LOCAL_PENDING.
 */
data class BookEntity(
    val bookId: String,

    val title: String,

    val author: String? = null,

    val cover: String? = null,

    val convertedBookUrl: String? = null,

    val sourceBookUrl: String? = null,

    val sourceFileType: String,

    val sourceFilePath: String? = "",

    val sourceFileMd5: String? = null,

    val progress: String? = null,

    val readingStatus: Int = 0,

    val lastReadAt: Long = 0L,

    val bookStatus: Int = 1,

    val deletedAt: Long = 0L,

    val createdAt: Long = System.currentTimeMillis(),

    val updatedAt: Long = System.currentTimeMillis(),

    val orderTime: Long = System.currentTimeMillis(),

    val pinned: Boolean = false,

    val pinTime: Long = 0L,

    val localFilePath: String? = null,

    val importState: Int = 0,

    val downloadState: Int = 0,

    val s3Id: String? = null,

    val thirdPartyBookUrlMd5: String? = null,

    val bookSource: BookSource?,

    val ttsProgress: String? = null,

    val submittedFileName: String? = "",

    val sourcePdbId: String? = "",

    val groupId: Int? = null,

    val bookSyncState: Int = BookSyncState.LOCAL_PENDING.value,

    val specifiedLang: String? = null,
) {
    /**
     * There is one snake_case column constant for each of the 31 constructor properties. Being
     * const, the constants can be used inside string templates, as the SQL below does.
     */
    companion object {
        const val TABLE_NAME = "books"
        const val COLUMN_BOOK_ID = "book_id"
        const val COLUMN_TITLE = "title"
        const val COLUMN_AUTHOR = "author"
        const val COLUMN_COVER = "cover"
        const val COLUMN_CONVERTED_BOOK_URL = "converted_book_url"
        const val COLUMN_SOURCE_BOOK_URL = "source_book_url"
        const val COLUMN_SOURCE_FILE_TYPE = "source_file_type"
        const val COLUMN_SOURCE_FILE_PATH = "source_file_path"
        const val COLUMN_SOURCE_FILE_MD5 = "source_file_md5"
        const val COLUMN_PROGRESS = "progress"
        const val COLUMN_READING_STATUS = "reading_status"
        const val COLUMN_LAST_READ_AT = "last_read_at"
        const val COLUMN_BOOK_STATUS = "book_status"
        const val COLUMN_DELETED_AT = "deleted_at"
        const val COLUMN_CREATED_AT = "created_at"
        const val COLUMN_UPDATED_AT = "updated_at"
        const val COLUMN_ORDER_TIME = "order_time"
        const val COLUMN_PINNED = "pinned"
        const val COLUMN_PIN_TIME = "pin_time"
        const val COLUMN_LOCAL_FILE_PATH = "local_file_path"
        const val COLUMN_IMPORT_STATE = "import_state"
        const val COLUMN_DOWNLOAD_STATE = "download_state"
        const val COLUMN_S3_ID = "s3_id"
        const val COLUMN_THIRD_PARTY_BOOK_URL_MD5 = "third_party_book_url_md5"
        const val COLUMN_BOOK_SOURCE = "book_source"
        const val COLUMN_TTS_PROGRESS = "tts_progress"
        const val COLUMN_SUBMITTED_FILE_NAME = "submitted_file_name"
        const val COLUMN_SOURCE_PDB_ID = "source_pdb_id"
        const val COLUMN_GROUP_ID = "group_id"
        const val COLUMN_BOOK_SYNC_STATE = "book_sync_state"
        const val COLUMN_SPECIFIED_LANG = "specified_lang"
        /**
         * SQLite requires a non-null default when adding a NOT NULL column. The default of 0 gives
         * existing rows the same values as the Kotlin defaults: pinned false and pinTime 0L.
         */
        const val UPDATE_ADD_PINNED_SQL =
            "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_PINNED INTEGER NOT NULL DEFAULT 0"
        const val UPDATE_ADD_PIN_TIME_SQL =
            "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_PIN_TIME INTEGER NOT NULL DEFAULT 0"
        /**
         * This column is nullable and has no default, so existing rows read as null, matching
         * groupId's null default.
         */
        const val UPDATE_ADD_GROUP_ID_SQL =
            "ALTER TABLE $TABLE_NAME ADD COLUMN $COLUMN_GROUP_ID INTEGER"
    }
}
