/*
 * Plain data holders for a book record and for a list of book sources, shaped for JSON mapping
 * with Moshi. Import and download states are kept as integer codes rather than enum objects, so
 * they map to plain numbers.
 */
package com.solviria.app.data.model.pref

import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.data.model.book.BookSource
import com.squareup.moshi.Json

/**
 * The bookFileUrl property reads and writes the JSON key bookFile. importState and downloadState
 * hold a stateCode from ImportState and DownloadState, and both start at Idle.
 */
data class BookPref(
    val bookId: String,
    val title: String,
    val author: String?,
    val cover: String?,
    @Json(name = "bookFile") val bookFileUrl: String,
    val sourceFileType: String,
    val sourceFilePath: String? = "",
    val sourceFileMd5: String = "",
    val progress: String?,
    val lastReadAt: Long,
    val status: Int,
    val deletedAt: Long,
    val createdAt: Long,
    val updatedAt: Long,
    val orderTime: Long? = 0L,
    val pinned: Boolean = false,
    val pinTime: Long = 0L,

    val localFilePath: String = "",
    val importState: Int = ImportState.Idle.stateCode,
    val downloadState: Int = DownloadState.Idle.stateCode,

    val bookSource: BookSource = BookSource.ExampleBook,
    val isDeleted: Boolean = false,
    val ttsProgress: String? = null,
    val groupId: Int? = null,
    val specifiedLang: String? = null,
)

/**
 * Holds the list of source entries together with one count shared by the whole list rather than
 * one per entry.
 */
data class BookSourceInfoPref(
    val bookSourceList: List<BookSourcePref>,
    val captureCountEachSource: Int
) {
    data class BookSourcePref(
        val id: String,
        val name: String,
        val enable: Boolean
    )
}
