/*
 * Describes one row of the books table, keyed by bookId, with each column name held in a companion
 * constant so the annotations and any query text share one spelling. Most optional fields default
 * to null, but some default to empty strings, zeros or the current time, so a row built with few
 * arguments is still complete. Import and download progress are stored as integer codes instead of
 * their state types.
 */
package com.solviria.app.data.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.solviria.app.data.model.domain.book.BookSource
import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportState

@Entity(
    tableName = BookEntity.TABLE_NAME,
)
/**
 * Because this is a data class, a changed row is usually made with copy(). Only bookId, title,
 * sourceFileType and bookSource lack defaults, so a caller must pass them, giving bookSource
 * explicitly even when it is null.
 */
data class BookEntity(
    @PrimaryKey
    @ColumnInfo(name = COLUMN_BOOK_ID)
    val bookId: String,
    @ColumnInfo(name = COLUMN_TITLE)
    val title: String,
    @ColumnInfo(name = COLUMN_AUTHOR)
    val author: String? = null,
    @ColumnInfo(name = COLUMN_COVER)
    val cover: String? = null,
    @ColumnInfo(name = COLUMN_CONVERTED_BOOK_URL)
    val convertedBookUrl: String? = null,
    @ColumnInfo(name = COLUMN_SOURCE_BOOK_URL)
    val sourceBookUrl: String? = null,
    @ColumnInfo(name = COLUMN_SOURCE_FILE_TYPE)
    val sourceFileType: String,
    @ColumnInfo(name = COLUMN_SOURCE_FILE_PATH)
    val sourceFilePath: String? = "",
    @ColumnInfo(name = COLUMN_SOURCE_FILE_MD5)
    val sourceFileMd5: String? = null,
    @ColumnInfo(name = COLUMN_PROGRESS)
    val progress: String? = null,
    @ColumnInfo(name = COLUMN_READING_STATUS)
    val readingStatus: Int = 0,
    @ColumnInfo(name = COLUMN_LAST_READ_AT)
    val lastReadAt: Long = 0L,
    @ColumnInfo(name = COLUMN_BOOK_STATUS)
    val bookStatus: Int = 1,
    @ColumnInfo(name = COLUMN_DELETED_AT)
    val deletedAt: Long = 0L,
    @ColumnInfo(name = COLUMN_CREATED_AT)
    val createdAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = COLUMN_UPDATED_AT)
    val updatedAt: Long = System.currentTimeMillis(),
    @ColumnInfo(name = COLUMN_ORDER_TIME)
    val orderTime: Long = System.currentTimeMillis(),
    @ColumnInfo(name = COLUMN_LOCAL_FILE_PATH)
    val localFilePath: String? = null,
    @ColumnInfo(name = COLUMN_IMPORT_STATE)
    val importState: Int = ImportState.Idle.stateCode,
    @ColumnInfo(name = COLUMN_DOWNLOAD_STATE)
    val downloadState: Int = DownloadState.Idle.stateCode,
    @ColumnInfo(name = COLUMN_S3_ID)
    val s3Id: String? = null,
    @ColumnInfo(name = COLUMN_THIRD_PARTY_BOOK_URL_MD5)
    val thirdPartyBookUrlMd5: String? = null,
    @ColumnInfo(name = COLUMN_BOOK_SOURCE)
    val bookSource: BookSource?,
    @ColumnInfo(name = COLUMN_TTS_PROGRESS)
    val ttsProgress: String? = null,
    /** 提交时的文件名 */
    @ColumnInfo(name = COLUMN_SUBMITTED_FILE_NAME)
    val submittedFileName: String? = "",
    /** 源 PDB ID */
    @ColumnInfo(name = COLUMN_SOURCE_PDB_ID)
    val sourcePdbId: String? = "",
) {
    // These are const values, so they can be used inside annotation arguments and query strings.
    // Changing a value renames a table or column in the schema, and existing databases then need a
    // Room migration.
    companion object {
        const val TABLE_NAME = "books"

        const val COLUMN_BOOK_ID = "book_id"
        const val COLUMN_TITLE = "title"
        const val COLUMN_AUTHOR = "author"
        const val COLUMN_COVER = "cover"
        const val COLUMN_CONVERTED_BOOK_URL = "converted_book_url"
        const val COLUMN_SOURCE_BOOK_URL = "source_book_url"
        const val COLUMN_SOURCE_FILE_TYPE = "source_file_type"
        /**
         * The field is nullable but defaults to an empty string, so a row built without it stores
         * "" and not NULL. A check for NULL will not match such rows.
         */
        const val COLUMN_SOURCE_FILE_PATH = "source_file_path"
        const val COLUMN_SOURCE_FILE_MD5 = "source_file_md5"
        const val COLUMN_PROGRESS = "progress"
        const val COLUMN_READING_STATUS = "reading_status"
        const val COLUMN_LAST_READ_AT = "last_read_at"
        const val COLUMN_BOOK_STATUS = "book_status"
        const val COLUMN_DELETED_AT = "deleted_at"
        /**
         * Each timestamp default calls System.currentTimeMillis() on its own, so when all three
         * are left out they may differ by a millisecond.
         */
        const val COLUMN_CREATED_AT = "created_at"
        const val COLUMN_UPDATED_AT = "updated_at"
        const val COLUMN_ORDER_TIME = "order_time"
        const val COLUMN_LOCAL_FILE_PATH = "local_file_path"
        /**
         * Both columns store the stateCode of ImportState or DownloadState and default to the Idle
         * code. Reading them back means mapping the integer to a state again.
         */
        const val COLUMN_IMPORT_STATE = "import_state"
        const val COLUMN_DOWNLOAD_STATE = "download_state"
        const val COLUMN_S3_ID = "s3_id"
        const val COLUMN_THIRD_PARTY_BOOK_URL_MD5 = "third_party_book_url_md5"
        const val COLUMN_BOOK_SOURCE = "book_source"
        const val COLUMN_TTS_PROGRESS = "tts_progress"
        /**
         * Like source_file_path, these nullable columns default to an empty string rather than
         * NULL.
         */
        const val COLUMN_SUBMITTED_FILE_NAME = "submitted_file_name"
        const val COLUMN_SOURCE_PDB_ID = "source_pdb_id"
    }
}
