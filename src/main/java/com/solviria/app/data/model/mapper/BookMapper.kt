/*
 * Converts books between the server DTO, the database entity, the preference record and the
 * in-memory Book model. Server data enters through BookDTO.toBook. It first derives online-source
 * metadata, which then overrides the given source, the file type and the progress format. The
 * entity and preference converters turn enums into stored codes and back, and fill absent text
 * with empty strings. Fields that a format does not carry are either left to Book's defaults or
 * set explicitly, so a round trip through a narrower format can drop them.
 */
package com.solviria.app.data.model.mapper

import com.solviria.app.core.extensions.toSafeTitle
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.book.OnlineBookParseRules
import com.solviria.app.data.model.domain.book.OnlineBookSourceMetadata
import com.solviria.app.data.model.domain.book.download.DownloadState
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.dto.response.BookDTO
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.pref.BookPref
import com.solviria.app.data.repository.book.handler.progress.raldeVanLocatorJsonStringFromCurrentPosition
import com.solviria.app.data.repository.book.handler.progress.ReadingProgressUtils
import com.solviria.data.db.entity.BookEntity
import com.solviria.data.model.book.BookSource
import com.solviria.data.model.book.BookSyncState

/**
 * Extension forced onto online-source books in BookDTO.toBook, in place of whatever sourceFileType
 * the server sent.
 */
private const val HTML_SOURCE_FILE_TYPE = "html"

// Value of BookDTO.source for books backed by an online web source
private const val ONLINE_BOOK_SOURCE = 6

/**
 * Builds the stored progress string for a server book, turning a null progress into an empty
 * string first. Online-source books use raldeVanLocatorJsonStringFromCurrentPosition. Only when
 * that yields null do they fall back to ReadingProgressUtils, and that fallback drops
 * currentPosition. All other books pass currentPosition straight to ReadingProgressUtils.
 */
internal fun bookProgressJson(
    progress: String?,
    currentPosition: String?,
    isRaldeVan: Boolean,
): String {
    val safeProgress = progress ?: String()
    return if (isRaldeVan) {
        raldeVanLocatorJsonStringFromCurrentPosition(safeProgress, currentPosition)
            ?: ReadingProgressUtils.toLocatorJsonString(safeProgress, null)
    } else {
        ReadingProgressUtils.toLocatorJsonString(safeProgress, currentPosition)
    }
}

/**
 * Builds a Book from a server response, so the sync state is SERVER_CONFIRMED. Null timestamps
 * become 0 and a null status becomes NORMAL. Fields the DTO does not carry start empty or null:
 * file path, submitted file name and TTS progress. Import and download state are left to Book's
 * defaults.
 */
fun BookDTO.toBook(
    bookType: BookType,
    thirdPartyBookUrlMd5: String? = null,
    bookSource: BookSource,
): Book {
    val onlineSourceMetadata = toOnlineBookSourceMetadata()
    // An online source overrides the bookSource argument. For example, source 6 with bookSourceId
    // "abc" and a blank siteCode gives OnlineSource("abc", "Online Source"). Any other DTO keeps
    // the passed bookSource.
    val resolvedBookSource =
        onlineSourceMetadata?.let {
            BookSource.OnlineSource(
                bookSourceId = it.bookSourceId,
                sourceName = it.siteCode.ifBlank { "Online Source" },
            )
        } ?: bookSource
    return Book(
        bookType = bookType,
        bookId = bookId,
        title = title.toSafeTitle(),
        author = author ?: String(),
        cover = cover ?: String(),
        bookFileUrl = bookFileUrl ?: String(),
        sourceUrl = sourceUrl ?: String(),
        sourceFileType =
            BookFileType.fromExtension(
                if (onlineSourceMetadata != null) {
                    // Online-source books always get the html type, whatever sourceFileType the
                    // DTO reports.
                    HTML_SOURCE_FILE_TYPE
                } else {
                    sourceFileType ?: String()
                },
            ),
        sourceFilePath = String(),
        sourceFileMd5 = sourceFileMd5 ?: String(),
        progress =
            bookProgressJson(
                progress = progress,
                currentPosition = currentPosition,
                isRaldeVan = onlineSourceMetadata != null,
            ),
        lastReadAtMillis = lastReadAt ?: 0L,
        bookStatus = BookStatus.fromStatus(status ?: BookStatus.NORMAL.status),
        deletedAtMillis = deletedAt ?: 0L,
        createdAtMillis = createdAt ?: 0L,
        updatedAtMillis = updatedAt ?: 0L,
        orderTimeMillis = orderTime ?: 0L,
        s3Id = s3Id ?: String(),
        thirdPartyBookUrlMd5 = thirdPartyBookUrlMd5 ?: String(),
        bookSource = resolvedBookSource,
        ttsProgress = null,
        submittedFileName = String(),
        existed = existed,
        sourcePdbId = sourcePdbId,
        groupId = groupId,
        pinned = pinned ?: false,
        pinTime = pinTime ?: 0L,
        bookSyncState = BookSyncState.SERVER_CONFIRMED,
        onlineSourceMetadata = onlineSourceMetadata,
        specifiedLang = specifiedLang
    )
}

/**
 * Rebuilds a Book from its database row. The entity's convertedBookUrl becomes bookFileUrl and
 * sourceBookUrl becomes sourceUrl. Stored codes are decoded through BookStatus, ImportState,
 * DownloadState and BookSyncState, and a null source becomes UnknownSource.
 */
fun BookEntity.toBook(bookType: BookType): Book {
    return Book(
        bookType = bookType,
        bookId = bookId,
        title = title,
        author =  author ?: String(),
        cover =  cover ?: String(),
        bookFileUrl =  convertedBookUrl ?: String(),
        sourceUrl =  sourceBookUrl ?: String(),
        sourceFileType = BookFileType.fromExtension(extension = sourceFileType),
        sourceFilePath = sourceFilePath,
        sourceFileMd5 =  sourceFileMd5 ?: String(),
        progress = progress ?: String(),
        lastReadAtMillis = lastReadAt,
        bookStatus = BookStatus.fromStatus(bookStatus),
        deletedAtMillis = deletedAt,
        createdAtMillis = createdAt,
        updatedAtMillis = updatedAt,
        orderTimeMillis = orderTime,
        localFilePath =  localFilePath ?: String(),
        importState = ImportState.fromCode(importState),
        downloadState = DownloadState.fromCode(downloadState),
        s3Id =  s3Id ?: String(),
        thirdPartyBookUrlMd5 =  thirdPartyBookUrlMd5 ?: String(),
        bookSource = bookSource ?: BookSource.UnknownSource,
        ttsProgress = ttsProgress,
        submittedFileName = submittedFileName,
        sourcePdbId = sourcePdbId,
        groupId = groupId,
        pinned = pinned,
        pinTime = pinTime,
        bookSyncState = BookSyncState.fromValue(bookSyncState),
        specifiedLang = specifiedLang
    )
}

/**
 * Flattens a Book into its database row. Enums are written as their codes and the file type as its
 * extension string, the forms that BookEntity.toBook decodes again. Book.bookFileUrl goes into the
 * entity's sourceBookUrl.
 */
fun Book.toBookEntity(): BookEntity {
    return BookEntity(
        bookId = bookId,
        title = title,
        author = author,
        cover = cover,
        sourceBookUrl = bookFileUrl,
        sourceFileType = sourceFileType.extension,
        sourceFilePath = sourceFilePath,
        sourceFileMd5 = sourceFileMd5,
        progress = progress,
        lastReadAt = lastReadAtMillis,
        bookStatus = bookStatus.status,
        deletedAt = deletedAtMillis,
        createdAt = createdAtMillis,
        updatedAt = updatedAtMillis,
        orderTime = orderTimeMillis,
        pinned = pinned,
        pinTime = pinTime,
        localFilePath = localFilePath,
        importState = importState.stateCode,
        downloadState = downloadState.stateCode,
        s3Id = s3Id,
        thirdPartyBookUrlMd5 = thirdPartyBookUrlMd5,
        bookSource = bookSource,
        ttsProgress = ttsProgress,
        submittedFileName = submittedFileName,
        sourcePdbId = sourcePdbId,
        groupId = groupId,
        bookSyncState = bookSyncState.value,
        specifiedLang =  specifiedLang
    )
}

/**
 * Copies a Book into the preference record, which is given only the fields listed here. s3Id,
 * thirdPartyBookUrlMd5, sourcePdbId, the sync state and online metadata are not passed.
 * BookPref.toBook refills the first three with empty strings.
 */
fun Book.toBookPref(): BookPref {
    return BookPref(
        bookId = bookId,
        title = title,
        author = author,
        cover = cover,
        bookFileUrl = bookFileUrl,
        sourceFileType = sourceFileType.extension,
        sourceFilePath = sourceFilePath,
        sourceFileMd5 = sourceFileMd5,
        progress = progress,
        lastReadAt = lastReadAtMillis,
        status = bookStatus.status,
        deletedAt = deletedAtMillis,
        createdAt = createdAtMillis,
        updatedAt = updatedAtMillis,
        orderTime = orderTimeMillis,
        pinned = pinned,
        pinTime = pinTime,
        localFilePath = localFilePath,
        bookSource = bookSource,
        ttsProgress = ttsProgress,
        groupId = groupId,
        specifiedLang = specifiedLang,
    )
}

/**
 * Returns metadata only when the DTO has an onlineSource block, its source equals
 * ONLINE_BOOK_SOURCE and bookSourceId is not blank. Otherwise it returns null, which
 * BookDTO.toBook treats as a book without an online source.
 */
fun BookDTO.toOnlineBookSourceMetadata(): OnlineBookSourceMetadata? {
    val onlineSource = onlineSource ?: return null
    val bookSourceId = onlineSource.bookSourceId
    if (source != ONLINE_BOOK_SOURCE || bookSourceId.isNullOrBlank()) {
        return null
    }

    // The check above already rejected a null id. library and language are trimmed and become null
    // when empty. siteCode keeps its untrimmed text, with null turned into an empty string.
    // Missing parse-rule lists become empty lists.
    return OnlineBookSourceMetadata(
        bookSourceId = requireNotNull(onlineSource.bookSourceId),
        siteCode = onlineSource.siteCode ?: String(),
        library = onlineSource.library?.trim()?.takeIf { it.isNotEmpty() },
        language = onlineSource.language?.trim()?.takeIf { it.isNotEmpty() },
        tocUrl = onlineSource.tocUrl ?: String(),
        firstPageUrl = onlineSource.firstPageUrl ?: String(),
        parseRules = OnlineBookParseRules(
            contentRootSelectors = onlineSource.parseRules?.contentRootSelectors.orEmpty(),
            chapterTitleSelectors = onlineSource.parseRules?.chapterTitleSelectors.orEmpty(),
            tocContainerSelectors = onlineSource.parseRules?.tocContainerSelectors.orEmpty(),
            tocItemSelectors = onlineSource.parseRules?.tocItemSelectors.orEmpty(),
            scriptContentRoots = onlineSource.parseRules?.scriptContentRoots.orEmpty(),
        ),
    )
}

/**
 * Rebuilds a Book from the preference record. sourceUrl is filled from bookFileUrl, and the
 * identifiers the record lacks become empty strings. A null orderTime becomes 0, and the sync
 * state is set to SERVER_CONFIRMED.
 */
fun BookPref.toBook(bookType: BookType): Book {
    return Book(
        bookId = bookId,
        title = title,
        author =  author ?: String(),
        cover =  cover ?: String(),
        bookFileUrl =  bookFileUrl,
        sourceUrl = bookFileUrl,
        sourceFileType = BookFileType.fromExtension(extension = sourceFileType),
        sourceFilePath = sourceFilePath,
        sourceFileMd5 =  sourceFileMd5,
        progress = progress ?: String(),
        lastReadAtMillis = lastReadAt,
        bookStatus = BookStatus.fromStatus(status),
        deletedAtMillis = deletedAt,
        createdAtMillis = createdAt,
        updatedAtMillis = updatedAt,
        orderTimeMillis = orderTime ?: 0L,
        pinned = pinned,
        pinTime = pinTime,
        localFilePath =  localFilePath,
        s3Id =  String(),
        thirdPartyBookUrlMd5 =  String(),
        bookSource = bookSource,
        ttsProgress = ttsProgress,
        sourcePdbId = String(),
        groupId = groupId,
        bookType = bookType,
        bookSyncState = BookSyncState.SERVER_CONFIRMED,
        specifiedLang = specifiedLang
    )
}
