/*
 * Book holds one book's metadata, file locations, reading and TTS progress, import and download
 * state, and server sync state, and answers status questions from them. Many fields are var and
 * are changed in place, and every derived getter recomputes from the current values on each
 * access. Progress strings are parsed by ReadingProgressUtils on every read, not cached.
 */
package com.solviria.app.data.model.domain.book

import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.repository.book.handler.progress.ReadingProgressUtils
import com.solviria.app.extensions.isValidPath
import com.solviria.data.model.book.BookSource
import com.solviria.data.model.book.BookSyncState
import kotlin.math.max

data class Book(
    val bookType: BookType,
    val bookId: String,
    var title: String,
    val author: String,
    val cover: String,
    val bookFileUrl: String,
    val sourceUrl: String,
    val sourceFileType: BookFileType,
    val sourceFilePath: String? = "",
    val sourceFileMd5: String = "",
    var progress: String,
    var lastReadAtMillis: Long = 0,
    var bookStatus: BookStatus = BookStatus.NORMAL,
    val deletedAtMillis: Long = 0,
    val createdAtMillis: Long = 0,
    var updatedAtMillis: Long = 0,
    var orderTimeMillis: Long = 0,
    //本地路径
    var localFilePath: String = "",
    var importState: ImportState = ImportState.Idle,
    var downloadState: DownloadState = DownloadState.Idle,
    val s3Id: String,
    val thirdPartyBookUrlMd5: String,
    val bookSource: BookSource,
    var ttsProgress: String? = null,
    var submittedFileName: String? = "",
    val existed: Boolean = false,
    var sourcePdbId: String? = "",
    var groupId: Int? = null,
    var pinned: Boolean = false,
    var pinTime: Long = 0,
    var bookSyncState: BookSyncState = BookSyncState.LOCAL_PENDING,//书籍同步服务器状态，可用于判断是否已经上传到服务器等
    val onlineSourceMetadata: OnlineBookSourceMetadata? = null,
    val specifiedLang: String? = null,
) {
    fun isBookDeleted(): Boolean {
        return bookStatus == BookStatus.DELETED
    }

    /**
     * Both a queued conversion and one already running count as waiting.
     */
    fun isBookWaitingForConvert(): Boolean {
        return bookStatus == BookStatus.PENDING_CONVERSION ||
                bookStatus == BookStatus.CONVERTING
    }

    fun isBookConvertFailed(): Boolean {
        return bookStatus == BookStatus.CONVERT_FAILED
    }

    val bookDownloadUrl: String
        get() {
            // Only TXT sources download from sourceUrl; a TXT with an empty sourceUrl falls back
            // to bookFileUrl, and any other file type always uses bookFileUrl.
            val downloadUrl = if (sourceFileType == BookFileType.TXT)
                sourceUrl
            else
                null

            if (downloadUrl.isNullOrEmpty()) {
                return bookFileUrl
            }
            return downloadUrl
        }

    fun isBookConvertSuccess(): Boolean {
        // Success is judged only by a non-empty converted file URL, independently of bookStatus.
        return bookFileUrl.isNotEmpty()
    }

    fun alreadyRead(): Boolean {
        // The timestamp defaults to zero, so a book that was never opened reports false.
        return lastReadAtMillis > 0
    }

    val greaterProgress: Double
        get() = max(progressDouble, ttsProgressDouble)


    //来源未知时，根据 s3Id / thirdPartyBookUrlMd5 推断来源
    val bookSourceCompat: BookSource
        get() = if (bookSource == BookSource.UnknownSource) {
            // s3Id is checked first, so a book with both an s3Id and a URL md5 is treated as
            // OpenLibrarySource; when both are empty, UnknownSource is returned unchanged.
            when {
                s3Id.isNotEmpty() -> BookSource.OpenLibrarySource
                thirdPartyBookUrlMd5.isNotEmpty() -> BookSource.ThirdPartySource(
                    "unknown_third_party_source",
                    "Unknown Third Party Source"
                )

                else -> bookSource
            }
        } else {
            bookSource
        }

    val isLocalOnlyBook: Boolean
        get() = bookSyncState == BookSyncState.LOCAL_PENDING

    fun canSyncBusinessData(): Boolean {
        // Only these two states qualify, so LOCAL_PENDING and every other state return false.
        return bookSyncState == BookSyncState.METADATA_SYNCED ||
                bookSyncState == BookSyncState.SERVER_CONFIRMED
    }

    val isBookFileConfirmed: Boolean
        get() = bookSyncState == BookSyncState.SERVER_CONFIRMED

    /**
     * Every state except SERVER_CONFIRMED, including METADATA_SYNCED, still reports that an upload
     * is needed.
     */
    fun needsFileUpload(): Boolean = !isBookFileConfirmed

    val isImportedByNative: Boolean
        get() = isLocalOnlyBook || importState != ImportState.Idle


    val isImportStateComplete: Boolean
        get() = importState.isComplete()

    fun existsLocalFile(): Boolean = localFilePath.isValidPath()

    /**
     * True both before an import starts (Idle) and after it completes; any other import state
     * returns false.
     */
    fun isImportStateNeedSync(): Boolean = isImportStateComplete || importState == ImportState.Idle

    fun isExampleBook(): Boolean {
        return bookType == BookType.EXAMPLE
    }

    fun shouldConvertType(): Boolean {
        return BookFileType.shouldConvertType(sourceFileType)
    }

    val progressDouble: Double get() = ReadingProgressUtils.parseToReadProgress(progress).progress

    val ttsProgressDouble: Double
        get() = ReadingProgressUtils.parseToReadProgress(ttsProgress ?: "").progress

}
